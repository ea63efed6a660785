/*
 * Holds optional settings for memory consumption: an on/off flag, a list of files, a token budget
 * and the behaviours on overflow and on failure. Each field stays null until its builder setter
 * runs, and each getter wraps it in an Optional, so "not set" stays distinct from an explicit
 * value such as false. build() hands the builder's current values to the private constructor,
 * which copies the references.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryValues;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Options for memory consumption. */
public final class MemoryConsumptionOptions {
    /** Behavior when the token budget is exceeded. */
    public enum Overflow { TRUNCATE, FAIL_QUERY }

    /** Behavior when consumption fails. */
    public enum FailureMode { BEST_EFFORT, FAIL_QUERY }

    /**
     * Boxed types let null mean the caller never chose a value.
     */
    private final Boolean enabled;
    private final List<MemoryConsumptionFile> files;
    private final Long maxTokens;
    private final Overflow overflow;
    private final FailureMode failureMode;

    private MemoryConsumptionOptions(Builder builder) {
        this.enabled = builder.enabled;
        this.files = builder.files;
        this.maxTokens = builder.maxTokens;
        this.overflow = builder.overflow;
        this.failureMode = builder.failureMode;
    }

    public static Builder builder() { return new Builder(); }
    public Optional<Boolean> enabled() { return Optional.ofNullable(enabled); }
    public Optional<List<MemoryConsumptionFile>> files() { return Optional.ofNullable(files); }
    public Optional<Long> maxTokens() { return Optional.ofNullable(maxTokens); }
    public Optional<Overflow> overflow() { return Optional.ofNullable(overflow); }
    public Optional<FailureMode> failureMode() { return Optional.ofNullable(failureMode); }

    public static final class Builder {
        private Boolean enabled;
        private List<MemoryConsumptionFile> files;
        private Long maxTokens;
        private Overflow overflow;
        private FailureMode failureMode;

        private Builder() { }

        /**
         * Takes a primitive, so once this is called the stored value is never null.
         */
        public Builder enabled(boolean enabled) { this.enabled = enabled; return this; }

        public Builder files(List<MemoryConsumptionFile> files) {
            // Passes MemoryConsumptionFile::id, so whatever check MemoryValues applies to the list
            // works on each file's id.
            this.files = MemoryValues.entries(files, MemoryConsumptionFile::id, "files");
            return this;
        }

        /** Total token budget; must be positive. */
        public Builder maxTokens(long maxTokens) {
            this.maxTokens = MemoryValues.positive(maxTokens, "maxTokens"); return this;
        }

        /** Behavior when the token budget is exceeded. */
        public Builder overflow(Overflow overflow) {
            // Null is refused so that a set value is never confused with the unset state, which is
            // also null.
            this.overflow = Objects.requireNonNull(overflow, "overflow"); return this;
        }

        /** Behavior when consumption fails. */
        public Builder failureMode(FailureMode failureMode) {
            this.failureMode = Objects.requireNonNull(failureMode, "failureMode"); return this;
        }

        public MemoryConsumptionOptions build() { return new MemoryConsumptionOptions(this); }
    }
}
