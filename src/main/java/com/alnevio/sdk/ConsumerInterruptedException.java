package com.alnevio.sdk;

/**
 * Consumer thread interrupted while waiting for CLI input.
 */
public class ConsumerInterruptedException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable consumer thread interrupted while waiting for CLI input code. */
    public static final String CODE = "CONSUMER_INTERRUPTED";

    /**
     * Creates an exception with the stable consumer thread interrupted while waiting for CLI input code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public ConsumerInterruptedException(final String message) {
        // Delegates with a null cause so that both constructors share one superclass call.
        this(message, null);
    }

    /**
     * Creates an exception with the stable consumer thread interrupted while waiting for CLI input code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public ConsumerInterruptedException(final String message, final Throwable cause) {
        // The code is always CODE. No constructor accepts a different code for this interruption
        // failure.
        super(CODE, message, false, cause);
    }
}
