/*
 * Chooses where session transcripts are kept, as one of three modes. inherit() and cliLocal()
 * return shared instances that carry no store, while external() builds a fresh instance around a
 * host store, so externalStore() is present exactly when the mode is EXTERNAL.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.session.SessionStore;

import java.util.Optional;

/**
 * Where session transcripts live: inherited from the client, the CLI's own local store, or an
 * external {@link SessionStore} that the SDK restores from and mirrors into.
 */
public final class SessionStorage {

    /** Storage modes. */
    public enum Mode {
        /** Use the client's store, or the CLI's local store when the client has none. */
        INHERIT,
        /** The CLI's own local project store. */
        CLI_LOCAL,
        /** An external store supplied by the host. */
        EXTERNAL
    }

    /**
     * Both store-less modes are immutable, so one shared instance each is enough and callers
     * always get the same object back.
     */
    private static final SessionStorage INHERIT = new SessionStorage(Mode.INHERIT, null);
    private static final SessionStorage CLI_LOCAL = new SessionStorage(Mode.CLI_LOCAL, null);

    private final Mode mode;
    private final SessionStore store;

    private SessionStorage(final Mode mode, final SessionStore store) {
        this.mode = mode;
        this.store = store;
    }

    public static SessionStorage inherit() {
        return INHERIT;
    }

    public static SessionStorage cliLocal() {
        return CLI_LOCAL;
    }

    public static SessionStorage external(final SessionStore store) {
        // Rejecting null here keeps the rule that an EXTERNAL instance always carries a store.
        if (store == null) {
            throw new NullPointerException("store");
        }
        return new SessionStorage(Mode.EXTERNAL, store);
    }

    public Mode mode() {
        return mode;
    }

    /** The external store; present only in {@link Mode#EXTERNAL}. */
    public Optional<SessionStore> externalStore() {
        return Optional.ofNullable(store);
    }
}
