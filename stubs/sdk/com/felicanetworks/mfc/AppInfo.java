// Stand-in for the Mobile FeliCa SDK's description of another application using the chip.
package com.felicanetworks.mfc;

/** Another application that holds the chip. */
public class AppInfo {
    private final int pid;

    public AppInfo(int pid) {
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }
}
