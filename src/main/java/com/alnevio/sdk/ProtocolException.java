/*
 * Base wire-protocol failure. The public constructors always use the PROTOCOL_ERROR code and mark
 * the failure as not retryable. The protected constructor lets subclasses supply their own code
 * and retry flag on top of the same AlnevioException fields.
 */
package com.alnevio.sdk;

/**
 * The CLI broke the wire protocol: a malformed frame, a missing field, or a reply of the wrong
 * shape.
 */
public class ProtocolException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable wire protocol failure code. */
    public static final String CODE = "PROTOCOL_ERROR";

    /**
     * Creates an exception with the stable wire protocol failure code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public ProtocolException(final String message) {
        // Delegates with a null cause, so the one-argument form carries no underlying throwable.
        this(message, null);
    }

    /**
     * Creates an exception with the stable wire protocol failure code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public ProtocolException(final String message, final Throwable cause) {
        // Failures built through the public constructors are fixed as non-retryable. Only
        // subclasses that go through the protected constructor can choose a different retry flag.
        this(CODE, message, false, cause);
    }

    /**
     * Creates a protocol failure with a more specific stable code, for the framing subclasses.
     *
     * @param code stable exception status code
     * @param message diagnostic message
     * @param retryable whether a retry is reasonable
     * @param cause lower-level cause
     */
    protected ProtocolException(final String code, final String message, final boolean retryable,
                                final Throwable cause) {
        super(code, message, retryable, cause);
    }
}
