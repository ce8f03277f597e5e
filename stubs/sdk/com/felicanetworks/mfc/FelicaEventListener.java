// Stand-in for the Mobile FeliCa SDK's activation listener: the two callbacks the app's readers implement.
package com.felicanetworks.mfc;

/** Receives the outcome of {@link Felica#activateFelica}. */
public interface FelicaEventListener {
    /** Activation succeeded. */
    void finished();

    /** Activation failed; otherAppInfo names the application holding the chip, when that is the cause. */
    void errorOccurred(int errorCode, String message, AppInfo otherAppInfo);
}
