package com.alnevio.sdk;

/**
 * Thrown when the Alnevio CLI does not support secure secret transport.
 */
public class UnsupportedSecureSecretTransportException extends AlnevioException {

    private static final long serialVersionUID = 1L;

    /** Stable AlnevioException code. */
    public static final String CODE = "UNSUPPORTED_SECURE_SECRET_TRANSPORT";

    /** Creates an exception without a cause. */
    public UnsupportedSecureSecretTransportException(String message) {
        // Only one two-argument constructor exists, so a bare null resolves here without a cast.
        this(message, null);
    }

    /** Creates an exception with a cause. */
    public UnsupportedSecureSecretTransportException(String message, Throwable cause) {
        super(CODE, message, false, cause);
    }
}
