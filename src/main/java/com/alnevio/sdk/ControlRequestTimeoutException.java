package com.alnevio.sdk;

/**
 * Control request timed out.
 */
public class ControlRequestTimeoutException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable control request timed out code. */
    public static final String CODE = "CONTROL_REQUEST_TIMEOUT";

    /**
     * Creates an exception with the stable control request timed out code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public ControlRequestTimeoutException(final String message) {
        // Delegates with a null cause so that both constructors share one superclass call.
        this(message, null);
    }

    /**
     * Creates an exception with the stable control request timed out code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public ControlRequestTimeoutException(final String message, final Throwable cause) {
        // The code is always CODE. Callers cannot supply another one.
        super(CODE, message, false, cause);
    }
}
