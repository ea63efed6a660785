package com.alnevio.sdk;

/**
 * Local callback execution failure.
 */
public class CallbackExecutionException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable local callback execution failure code. */
    public static final String CODE = "CALLBACK_EXECUTION_FAILED";

    /**
     * Creates an exception with the stable local callback execution failure code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public CallbackExecutionException(final String message) {
        // Delegates with a null cause so that both constructors share one path to the superclass.
        this(message, null);
    }

    /**
     * Creates an exception with the stable local callback execution failure code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public CallbackExecutionException(final String message, final Throwable cause) {
        // The code is always CODE. No constructor accepts a different code.
        super(CODE, message, false, cause);
    }
}
