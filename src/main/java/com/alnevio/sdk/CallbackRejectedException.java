package com.alnevio.sdk;

/**
 * Local callback rejected.
 */
public class CallbackRejectedException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable local callback rejected code. */
    public static final String CODE = "CALLBACK_REJECTED";

    /**
     * Creates an exception with the stable local callback rejected code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public CallbackRejectedException(final String message) {
        // Delegates with a null cause so that both constructors share one superclass call.
        this(message, null);
    }

    /**
     * Creates an exception with the stable local callback rejected code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public CallbackRejectedException(final String message, final Throwable cause) {
        // The code is always CODE. Callers cannot supply another one.
        super(CODE, message, false, cause);
    }
}
