package com.alnevio.sdk;

/**
 * Stdout frame exceeded the SDK frame size limit.
 */
public class FrameTooLargeException extends ProtocolException {
    private static final long serialVersionUID = 1L;

    /** Stable stdout frame exceeded the SDK frame size limit code. */
    public static final String CODE = "FRAME_TOO_LARGE";

    /**
     * Creates an exception with the stable stdout frame exceeded the SDK frame size limit code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public FrameTooLargeException(final String message) {
        // Delegates with a null cause so that both constructors share one superclass call.
        this(message, null);
    }

    /**
     * Creates an exception with the stable stdout frame exceeded the SDK frame size limit code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public FrameTooLargeException(final String message, final Throwable cause) {
        // The code is always CODE, passed through the ProtocolException constructor rather than
        // directly to AlnevioException.
        super(CODE, message, false, cause);
    }
}
