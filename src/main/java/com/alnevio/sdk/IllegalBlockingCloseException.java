package com.alnevio.sdk;

/**
 * Close was requested from an SDK event thread.
 */
public class IllegalBlockingCloseException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable close was requested from an SDK event thread code. */
    public static final String CODE = "ILLEGAL_BLOCKING_CLOSE";

    /**
     * Creates an exception with the stable close was requested from an SDK event thread code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public IllegalBlockingCloseException(final String message) {
        // Delegates with a null cause so that both constructors share one superclass call.
        this(message, null);
    }

    /**
     * Creates an exception with the stable close was requested from an SDK event thread code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public IllegalBlockingCloseException(final String message, final Throwable cause) {
        // The code is always CODE. No constructor accepts a different code for this close-thread
        // failure.
        super(CODE, message, false, cause);
    }
}
