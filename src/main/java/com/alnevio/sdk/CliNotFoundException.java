package com.alnevio.sdk;

/**
 * CLI executable was not found.
 */
public class CliNotFoundException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable CLI executable was not found code. */
    public static final String CODE = "CLI_NOT_FOUND";

    /**
     * Creates an exception with the stable CLI executable was not found code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public CliNotFoundException(final String message) {
        // Delegates with a null cause so that both constructors share one superclass call.
        this(message, null);
    }

    /**
     * Creates an exception with the stable CLI executable was not found code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public CliNotFoundException(final String message, final Throwable cause) {
        // The code is always CODE. Callers cannot supply another one.
        super(CODE, message, false, cause);
    }
}
