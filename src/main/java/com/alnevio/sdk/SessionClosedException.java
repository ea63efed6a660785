/*
 * Signals a call made on something that is closed or closing, with the SESSION_CLOSED code and a
 * non-retryable flag fixed for every instance.
 */
package com.alnevio.sdk;

/**
 * The client, session, query, stream or writer is closed or closing, so the call cannot proceed.
 */
public class SessionClosedException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable closed-session code. */
    public static final String CODE = "SESSION_CLOSED";

    /**
     * Creates an exception with the stable closed-session code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public SessionClosedException(final String message) {
        // The one-argument form has no cause. MessageStream.forEach uses the two-argument form to
        // wrap an executor rejection.
        this(message, null);
    }

    /**
     * Creates an exception with the stable closed-session code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause lower-level cause
     */
    public SessionClosedException(final String message, final Throwable cause) {
        super(CODE, message, false, cause);
    }
}
