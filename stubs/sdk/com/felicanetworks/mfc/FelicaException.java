// Stand-in for the Mobile FeliCa SDK's checked chip exception.
package com.felicanetworks.mfc;

/** Thrown when a chip operation fails. */
public class FelicaException extends Exception {
    private static final long serialVersionUID = 1L;

    public FelicaException(String message) {
        super(message);
    }

    public FelicaException(String message, Throwable cause) {
        super(message, cause);
    }
}
