package com.alnevio.sdk.auth;

/** Explicit delegation to the CLI's own stored credentials. */
public final class AlnevioCliAuth extends Auth {
    /**
     * Holds no state, so one shared instance serves every Auth.alnevioCli() call.
     */
    static final AlnevioCliAuth INSTANCE = new AlnevioCliAuth();

    private AlnevioCliAuth() {
    }
}
