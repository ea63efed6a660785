package com.alnevio.sdk;

/**
 * Stdout frame contained malformed UTF-8.
 */
public class MalformedUtf8Exception extends ProtocolException {
    private static final long serialVersionUID = 1L;

    /** Stable stdout frame contained malformed UTF-8 code. */
    public static final String CODE = "MALFORMED_UTF8";

    /**
     * Creates an exception with the stable stdout frame contained malformed UTF-8 code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public MalformedUtf8Exception(final String message) {
        // Delegates with a null cause so that both constructors share one superclass call.
        this(message, null);
    }

    /**
     * Creates an exception with the stable stdout frame contained malformed UTF-8 code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public MalformedUtf8Exception(final String message, final Throwable cause) {
        // The code is always CODE, passed through the ProtocolException constructor.
        super(CODE, message, false, cause);
    }
}
