/*
 * Immutable batch of transcript entries for one append call, assembled through Builder. The
 * builder gathers an operation id, the first entry's sequence number, the expected version and the
 * entries; build() refuses a batch that lacks the id or the version, and the batch then copies the
 * entry list so the builder can no longer change it.
 */
package com.alnevio.sdk.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Transcript entries to append to one key: the first entry's sequence number, the version the
 * store must still hold, and an operation id that repeats across conflict retries.
 */
public final class AppendBatch {
    private final OperationId operationId;
    private final long firstSequence;
    private final VersionToken expectedVersion;
    private final List<SessionStoreEntry> entries;

    private AppendBatch(final Builder builder) {
        this.operationId = builder.operationId;
        this.firstSequence = builder.firstSequence;
        this.expectedVersion = builder.expectedVersion;
        // Copying here means entries added to the builder after build() never reach a batch that
        // is already built.
        this.entries = Collections.unmodifiableList(new ArrayList<SessionStoreEntry>(builder.entries));
    }

    public static Builder builder() {
        return new Builder();
    }

    public OperationId operationId() {
        return operationId;
    }

    public long firstSequence() {
        return firstSequence;
    }

    /** The version the append is based on; a store holding another one throws a conflict. */
    public VersionToken expectedVersion() {
        return expectedVersion;
    }

    public List<SessionStoreEntry> entries() {
        return entries;
    }

    public static final class Builder {
        private OperationId operationId;
        /**
         * Stays 0 when firstSequence() is never called, since build() does not require it.
         */
        private long firstSequence;
        private VersionToken expectedVersion;
        private final List<SessionStoreEntry> entries = new ArrayList<SessionStoreEntry>();

        private Builder() {
        }

        public Builder operationId(final OperationId operationId) {
            if (operationId == null) {
                throw new NullPointerException("operationId");
            }
            this.operationId = operationId;
            return this;
        }

        public Builder firstSequence(final long firstSequence) {
            this.firstSequence = firstSequence;
            return this;
        }

        public Builder expectedVersion(final VersionToken expectedVersion) {
            if (expectedVersion == null) {
                throw new NullPointerException("expectedVersion");
            }
            this.expectedVersion = expectedVersion;
            return this;
        }

        /**
         * Appends rather than replaces, so calls with [a] and then [b] give [a, b]; a null element
         * throws, and the elements before it stay added.
         */
        public Builder addEntries(final List<SessionStoreEntry> entries) {
            for (SessionStoreEntry entry : entries) {
                if (entry == null) {
                    throw new NullPointerException("entry");
                }
                this.entries.add(entry);
            }
            return this;
        }

        /** Operation id and expected version are required. */
        public AppendBatch build() {
            // Checked here as well as in the setters, because a builder whose setter was never
            // called still holds null.
            if (operationId == null) {
                throw new IllegalStateException("operationId is required");
            }
            if (expectedVersion == null) {
                throw new IllegalStateException("expectedVersion is required");
            }
            return new AppendBatch(this);
        }
    }
}
