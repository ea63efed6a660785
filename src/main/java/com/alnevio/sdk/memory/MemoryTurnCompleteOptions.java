/*
 * Holds the settings for generation after a completed turn: an optional on/off flag, an optional
 * gate, a timeout in milliseconds and the policy for gate errors. The timeout and the error policy
 * always have values because the builder gives them defaults, while the flag and the gate stay
 * null, and so empty, until set. MemoryGenerationOptions reads the flag when it is built.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryValues;

import java.util.Objects;
import java.util.Optional;

/** Options for turn-complete memory generation. */
public final class MemoryTurnCompleteOptions {
    /** Behavior when gate evaluation fails. */
    public enum OnGateError { SKIP, REPORT_FAILED }

    /**
     * Null means not set; MemoryGenerationOptions treats an unset flag as not enabled when it
     * checks this flag against generation being off.
     */
    private final Boolean enabled;
    private final MemoryShouldGenerate shouldGenerate;
    private final long timeoutMs;
    private final OnGateError onGateError;

    private MemoryTurnCompleteOptions(Builder builder) {
        this.enabled = builder.enabled;
        this.shouldGenerate = builder.shouldGenerate;
        this.timeoutMs = builder.timeoutMs;
        this.onGateError = builder.onGateError;
    }

    public static Builder builder() { return new Builder(); }

    /** Empty when not set. */
    public Optional<Boolean> enabled() { return Optional.ofNullable(enabled); }

    /** Generation gate, if set. */
    public Optional<MemoryShouldGenerate> shouldGenerate() {
        return Optional.ofNullable(shouldGenerate);
    }

    public long timeoutMs() { return timeoutMs; }

    public OnGateError onGateError() { return onGateError; }

    public static final class Builder {
        private Boolean enabled;
        private MemoryShouldGenerate shouldGenerate;
        /**
         * Defaults to 10000 ms, kept unless timeoutMs is called with a value that
         * MemoryValues.positive accepts.
         */
        private long timeoutMs = 10_000L;
        /**
         * Defaults to SKIP, so a builder with no setters called yields an empty flag, no gate,
         * 10000 ms and SKIP.
         */
        private OnGateError onGateError = OnGateError.SKIP;

        private Builder() { }

        public Builder enabled(boolean enabled) { this.enabled = enabled; return this; }

        /** Sets the generation gate. */
        public Builder shouldGenerate(MemoryShouldGenerate shouldGenerate) {
            this.shouldGenerate = Objects.requireNonNull(
                shouldGenerate, "shouldGenerate"
            );
            return this;
        }

        public Builder timeoutMs(long timeoutMs) {
            this.timeoutMs = MemoryValues.positive(timeoutMs, "timeoutMs"); return this;
        }

        public Builder onGateError(OnGateError onGateError) {
            // Null is refused because this field, unlike the flag, has no unset state.
            this.onGateError = Objects.requireNonNull(onGateError, "onGateError"); return this;
        }

        public MemoryTurnCompleteOptions build() {
            return new MemoryTurnCompleteOptions(this);
        }
    }
}
