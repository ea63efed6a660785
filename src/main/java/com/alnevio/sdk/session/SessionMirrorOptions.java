/*
 * Holds four validated limits for session mirroring: a pending-batch count, a pending-byte total,
 * an operation timeout and a close drain timeout. Instances are built only through Builder, which
 * starts from defaults and checks each value as it is set. The class itself only carries the
 * values.
 */
package com.alnevio.sdk.session;

/** Bounds and terminal timeouts for session mirroring. */
public final class SessionMirrorOptions {
    private final int maxPendingBatches;
    private final long maxPendingBytes;
    private final long operationTimeoutMs;
    private final long closeDrainTimeoutMs;

    private SessionMirrorOptions(final Builder builder) {
        maxPendingBatches = builder.maxPendingBatches;
        maxPendingBytes = builder.maxPendingBytes;
        operationTimeoutMs = builder.operationTimeoutMs;
        closeDrainTimeoutMs = builder.closeDrainTimeoutMs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static SessionMirrorOptions defaults() {
        return builder().build();
    }

    public int maxPendingBatches() { return maxPendingBatches; }
    public long maxPendingBytes() { return maxPendingBytes; }
    public long operationTimeoutMs() { return operationTimeoutMs; }
    public long closeDrainTimeoutMs() { return closeDrainTimeoutMs; }

    public static final class Builder {
        /**
         * Defaults: 256 batches, 64 × 1024 × 1024 = 67,108,864 bytes, 60,000 ms and 5,000 ms;
         * defaults() returns exactly these.
         */
        private int maxPendingBatches = 256;
        private long maxPendingBytes = 64L * 1024L * 1024L;
        private long operationTimeoutMs = 60_000L;
        private long closeDrainTimeoutMs = 5_000L;

        private Builder() {}

        public Builder maxPendingBatches(final int value) {
            // Validation runs before assignment, so a rejected value throws and leaves the
            // previous setting in place.
            positive(value, "maxPendingBatches");
            maxPendingBatches = value;
            return this;
        }

        public Builder maxPendingBytes(final long value) {
            positive(value, "maxPendingBytes");
            maxPendingBytes = value;
            return this;
        }

        public Builder operationTimeoutMs(final long value) {
            positive(value, "operationTimeoutMs");
            operationTimeoutMs = value;
            return this;
        }

        public Builder closeDrainTimeoutMs(final long value) {
            positive(value, "closeDrainTimeoutMs");
            closeDrainTimeoutMs = value;
            return this;
        }

        /**
         * Copies the current values into a new instance, so the builder can keep being changed and
         * reused without affecting options already built.
         */
        public SessionMirrorOptions build() {
            return new SessionMirrorOptions(this);
        }

        /**
         * Zero and negatives are rejected; the int batch count widens to long here.
         */
        private static void positive(final long value, final String name) {
            if (value <= 0) {
                throw new IllegalArgumentException(name + " must be positive");
            }
        }
    }
}
