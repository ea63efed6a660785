package com.alnevio.sdk;

/**
 * Authentication lifecycle failure.
 */
public class AuthenticationException extends AlnevioException {
    /**
     * Change this only when the serialized form changes in an incompatible way.
     */
    private static final long serialVersionUID = 1L;

    /** Stable authentication lifecycle failure code. */
    public static final String CODE = "AUTHENTICATION_FAILED";

    /** Stable code for fatal CLI authentication failures. */
    public static final String CODE_CLI_AUTH_FATAL = "CLI_AUTH_FATAL";

    /**
     * Creates an exception with the stable authentication lifecycle failure code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public AuthenticationException(final String message) {
        // Delegates so that every single-argument instance carries CODE and no cause.
        this(CODE, message, null);
    }

    /**
     * Creates an exception with the stable authentication lifecycle failure code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public AuthenticationException(final String message, final Throwable cause) {
        this(CODE, message, cause);
    }

    /**
     * Creates an exception with the supplied stable code.
     *
     * @param code stable exception status code
     * @param message diagnostic message
     * @param cause lower-level cause
     */
    public AuthenticationException(final String code, final String message, final Throwable cause) {
        // Callers may pass CODE_CLI_AUTH_FATAL or any other code here. The value is forwarded
        // unchecked.
        super(code, message, false, cause);
    }
}
