/*
 * Holds the spool's immutable settings, built only through Builder. Each setter checks its own
 * value when it is called. The constructor then derives the low watermark and checks it against
 * the high one.
 */
package com.alnevio.sdk.internal.spool;

import java.io.File;

/**
 * Configuration for the two-stage message spool. The writer keeps frames in memory
 * until the high watermark would be exceeded, then spills frames to disk until every
 * spilled frame has been read back and the memory level is at or below the low
 * watermark. When disk usage would exceed {@link #maxDiskBytes()}, the writer fails
 * rather than discarding unread spilled frames.
 */
public final class SpoolConfig {
    public static final int DEFAULT_INGRESS_CAPACITY = 4096;
    /**
     * Defaults are 64 MiB of in-memory frames and a 1 GiB disk cap.
     */
    public static final long DEFAULT_MEMORY_HIGH_WATERMARK_BYTES = 64 * 1024 * 1024L;
    public static final long DEFAULT_MAX_DISK_BYTES = 1024 * 1024 * 1024L;
    /**
     * The default close budget is five seconds.
     */
    public static final long DEFAULT_CLOSE_BUDGET_MS = 5_000L;

    private final int ingressCapacity;
    private final long memoryHighWatermarkBytes;
    private final long memoryLowWatermarkBytes;
    private final long maxDiskBytes;
    private final File spillDirectory;
    private final long closeBudgetMs;

    private SpoolConfig(Builder builder) {
        this.ingressCapacity = builder.ingressCapacity;
        this.memoryHighWatermarkBytes = builder.memoryHighWatermarkBytes;
        // Zero means unset, and is then derived as half the high watermark, so the default 64 MiB
        // gives 32 MiB. An explicit setter call with 0 behaves the same as never calling it.
        this.memoryLowWatermarkBytes = builder.memoryLowWatermarkBytes > 0
                ? builder.memoryLowWatermarkBytes
                : builder.memoryHighWatermarkBytes / 2;
        this.maxDiskBytes = builder.maxDiskBytes;
        this.spillDirectory = builder.spillDirectory;
        this.closeBudgetMs = builder.closeBudgetMs;
        // Runs after the default is derived, so only an explicit low value can fail. Halving a
        // positive high watermark never exceeds it. With a high of 10 and a low of 20, this
        // throws.
        if (memoryLowWatermarkBytes > memoryHighWatermarkBytes) {
            throw new IllegalArgumentException(
                    "low watermark (" + memoryLowWatermarkBytes
                            + ") above high watermark (" + memoryHighWatermarkBytes + ")");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static SpoolConfig defaults() {
        return builder().build();
    }

    public int ingressCapacity() {
        return ingressCapacity;
    }

    public long memoryHighWatermarkBytes() {
        return memoryHighWatermarkBytes;
    }

    public long memoryLowWatermarkBytes() {
        return memoryLowWatermarkBytes;
    }

    public long maxDiskBytes() {
        return maxDiskBytes;
    }

    public File spillDirectory() {
        return spillDirectory;
    }

    public long closeBudgetMs() {
        return closeBudgetMs;
    }

    public static final class Builder {
        private int ingressCapacity = DEFAULT_INGRESS_CAPACITY;
        private long memoryHighWatermarkBytes = DEFAULT_MEMORY_HIGH_WATERMARK_BYTES;
        /**
         * Left at 0 so the constructor derives it from whatever high watermark is finally set.
         */
        private long memoryLowWatermarkBytes;
        private long maxDiskBytes = DEFAULT_MAX_DISK_BYTES;
        /**
         * Not validated and may stay null.
         */
        private File spillDirectory;
        private long closeBudgetMs = DEFAULT_CLOSE_BUDGET_MS;

        /**
         * Private, so builder() is the only entry point.
         */
        private Builder() {
        }

        /**
         * Each setter rejects its bad value at once and leaves the builder unchanged.
         */
        public Builder ingressCapacity(int ingressCapacity) {
            if (ingressCapacity <= 0) {
                throw new IllegalArgumentException("ingressCapacity must be positive");
            }
            this.ingressCapacity = ingressCapacity;
            return this;
        }

        public Builder memoryHighWatermarkBytes(long bytes) {
            if (bytes <= 0) {
                throw new IllegalArgumentException("memoryHighWatermarkBytes must be positive");
            }
            this.memoryHighWatermarkBytes = bytes;
            return this;
        }

        public Builder memoryLowWatermarkBytes(long bytes) {
            if (bytes < 0) {
                throw new IllegalArgumentException("memoryLowWatermarkBytes must not be negative");
            }
            this.memoryLowWatermarkBytes = bytes;
            return this;
        }

        public Builder maxDiskBytes(long bytes) {
            if (bytes <= 0) {
                throw new IllegalArgumentException("maxDiskBytes must be positive");
            }
            this.maxDiskBytes = bytes;
            return this;
        }

        public Builder spillDirectory(File spillDirectory) {
            this.spillDirectory = spillDirectory;
            return this;
        }

        public Builder closeBudgetMs(long millis) {
            if (millis <= 0) {
                throw new IllegalArgumentException("closeBudgetMs must be positive");
            }
            this.closeBudgetMs = millis;
            return this;
        }

        /**
         * The low-versus-high check happens here rather than in the setters, so the watermarks can
         * be set in either order.
         */
        public SpoolConfig build() {
            return new SpoolConfig(this);
        }
    }
}
