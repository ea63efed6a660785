package com.alnevio.sdk;

/**
 * Caller supplied invalid SDK options.
 */
public class InvalidOptionsException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable caller supplied invalid SDK options code. */
    public static final String CODE = "INVALID_OPTIONS";

    /**
     * Creates an exception with the stable caller supplied invalid SDK options code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public InvalidOptionsException(final String message) {
        // Delegates with a null cause so that both constructors share one superclass call.
        this(message, null);
    }

    /**
     * Creates an exception with the stable caller supplied invalid SDK options code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public InvalidOptionsException(final String message, final Throwable cause) {
        // The code is always CODE. Callers cannot supply another one.
        super(CODE, message, false, cause);
    }
}
