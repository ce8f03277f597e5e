// Stand-in for the FeliCa command library's checked exception.
package net.kazzz.felica;

/** Thrown when a FeliCa command cannot be sent or its answer is bad. */
public class FeliCaException extends Exception {
    private static final long serialVersionUID = 1L;

    public FeliCaException(String message) {
        super(message);
    }

    public FeliCaException(String message, Throwable cause) {
        super(message, cause);
    }
}
