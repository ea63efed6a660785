/*
 * Pairs a list of transcript entries with a VersionToken, holding its own unmodifiable copy of the
 * entries. The version must not be null.
 */
package com.alnevio.sdk.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Snapshot of transcript entries and opaque store version. */
public final class SessionSnapshot {
    private final List<SessionStoreEntry> entries;
    private final VersionToken version;

    private SessionSnapshot(final List<SessionStoreEntry> entries, final VersionToken version) {
        if (version == null) {
            throw new NullPointerException("version");
        }
        // Copying first means later changes to the caller's list do not show here; a null list
        // fails in the ArrayList constructor with a NullPointerException.
        this.entries = Collections.unmodifiableList(new ArrayList<SessionStoreEntry>(entries));
        this.version = version;
    }

    public static SessionSnapshot of(
        final List<SessionStoreEntry> entries,
        final VersionToken version
    ) {
        return new SessionSnapshot(entries, version);
    }

    public List<SessionStoreEntry> entries() {
        return entries;
    }

    public VersionToken version() {
        return version;
    }

    @Override
    public String toString() {
        // Prints only the entry count and the version value, not entry contents.
        return "SessionSnapshot(" + entries.size() + " entries, " + version.value() + ")";
    }
}
