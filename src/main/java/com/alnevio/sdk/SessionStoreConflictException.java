/*
 * Signals an optimistic-concurrency conflict on a session store append, with the stable CODE and,
 * when the store knows it, the version it now holds.
 */
package com.alnevio.sdk;

import java.util.Optional;

/**
 * Thrown by a {@link com.alnevio.sdk.session.SessionStore} append whose expected version is stale.
 * The mirror retries with the reported current version, or reloads it when none is reported.
 */
public class SessionStoreConflictException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable optimistic-concurrency conflict code. */
    public static final String CODE = "SESSION_STORE_CONFLICT";

    private final String currentVersion;

    /**
     * Creates a conflict that does not report the store's current version.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public SessionStoreConflictException(final String message) {
        this(message, null);
    }

    /**
     * Creates a conflict reporting the store's current version.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param currentVersion the version now stored; {@code null} when unknown
     */
    public SessionStoreConflictException(final String message, final String currentVersion) {
        // Passes the stable code, the message, true and no cause to AlnevioException; the
        // one-argument constructor delegates here with a null version.
        super(CODE, message, true, null);
        this.currentVersion = currentVersion;
    }

    /** The store's current version, when the store reported it. */
    public Optional<String> currentVersion() {
        // Empty when the one-argument constructor was used or the store passed null, which the
        // class comment ties to a reload instead of a direct retry.
        return Optional.ofNullable(currentVersion);
    }
}
