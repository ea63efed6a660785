/*
 * Protocol failure with its own PROTOCOL_VERSION_MISMATCH code, always non-retryable and without a
 * cause. Handlers that catch ProtocolException also catch it.
 */
package com.alnevio.sdk;

/**
 * The CLI declared a wire protocol whose major version differs from the SDK's; startup fails.
 */
public class ProtocolVersionMismatchException extends ProtocolException {
    private static final long serialVersionUID = 1L;

    /** Stable wire protocol version mismatch code. */
    public static final String CODE = "PROTOCOL_VERSION_MISMATCH";

    /**
     * Creates an exception with the stable wire protocol version mismatch code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public ProtocolVersionMismatchException(final String message) {
        super(CODE, message, false, null);
    }
}
