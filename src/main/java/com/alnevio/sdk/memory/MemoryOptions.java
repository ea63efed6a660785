/*
 * Builds the per-session memory setup in one of three modes. A generic base builder holds the
 * shared settings: scope flags, drain timeout and result callbacks. Two subclasses add the
 * mode-specific parts: the native builder always passes no generation or consumption options,
 * while the custom builder passes whatever was set. Every path ends in the private constructor,
 * which rejects a native setup with both scopes explicitly off and then copies the values;
 * disabled() reuses the native builder with the DISABLED mode.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryValues;

import java.util.Objects;
import java.util.Optional;

/**
 * Memory configuration for one session. Use {@link #disabled()} to explicitly
 * disable memory, {@link #nativeBuilder()} for native mode and
 * {@link #customBuilder()} for custom mode.
 */
public final class MemoryOptions {
    /** Memory execution mode. */
    public enum Mode { DISABLED, NATIVE, CUSTOM }

    private final Mode mode;
    /**
     * Boxed so that an unset scope (null) stays distinct from an explicit false; only an explicit
     * false counts in the scope check.
     */
    private final Boolean userScope;
    private final Boolean projectScope;
    private final long drainTimeoutMs;
    private final MemoryGenerationOptions generation;
    private final MemoryConsumptionOptions consumption;
    private final MemoryGenerationHandler onGenerationResult;
    private final MemoryConsumptionHandler onConsumptionResult;

    private MemoryOptions(
        Builder<?> builder,
        MemoryGenerationOptions generation,
        MemoryConsumptionOptions consumption
    ) {
        // For example, userScope(false) alone builds, because project scope is unset rather than
        // false, while userScope(false) with projectScope(false) throws. DISABLED and CUSTOM modes
        // skip this check.
        if (builder.mode == Mode.NATIVE
                && Boolean.FALSE.equals(builder.userScope)
                && Boolean.FALSE.equals(builder.projectScope)) {
            throw new IllegalArgumentException("native memory requires at least one scope");
        }
        this.mode = builder.mode;
        this.userScope = builder.userScope;
        this.projectScope = builder.projectScope;
        this.drainTimeoutMs = builder.drainTimeoutMs;
        this.generation = generation;
        this.consumption = consumption;
        this.onGenerationResult = builder.onGenerationResult;
        this.onConsumptionResult = builder.onConsumptionResult;
    }

    /** Creates disabled memory options. */
    public static MemoryOptions disabled() {
        // Goes through the same constructor with mode DISABLED, so the native scope check does not
        // apply and every other field keeps its default: no scopes, no callbacks and a 60000 ms
        // drain timeout.
        return new MemoryOptions(new NativeBuilder(Mode.DISABLED), null, null);
    }

    /** Builds native memory options. */
    public static NativeBuilder nativeBuilder() {
        return new NativeBuilder(Mode.NATIVE);
    }

    /** Builds custom memory options. */
    public static CustomBuilder customBuilder() {
        return new CustomBuilder();
    }

    public Mode mode() { return mode; }

    /** User scope setting; empty when not set. */
    public Optional<Boolean> userScope() { return Optional.ofNullable(userScope); }

    public Optional<Boolean> projectScope() { return Optional.ofNullable(projectScope); }

    /** Drain timeout in milliseconds. The default is 60 seconds. */
    public long drainTimeoutMs() { return drainTimeoutMs; }

    public Optional<MemoryGenerationOptions> generation() { return Optional.ofNullable(generation); }

    public Optional<MemoryConsumptionOptions> consumption() { return Optional.ofNullable(consumption); }

    /** Generation result callback, if set. */
    public Optional<MemoryGenerationHandler> onGenerationResult() {
        return Optional.ofNullable(onGenerationResult);
    }

    /** Consumption result callback, if set. */
    public Optional<MemoryConsumptionHandler> onConsumptionResult() {
        return Optional.ofNullable(onConsumptionResult);
    }

    /** Shared memory options builder logic. */
    public abstract static class Builder<B extends Builder<B>> {
        /**
         * Fixed for each builder instance by the subclass constructor, so a given builder always
         * yields the same mode.
         */
        private final Mode mode;
        private Boolean userScope;
        private Boolean projectScope;
        /**
         * 60_000 ms is kept unless drainTimeoutMs is called.
         */
        private long drainTimeoutMs = 60_000L;
        private MemoryGenerationHandler onGenerationResult;
        private MemoryConsumptionHandler onConsumptionResult;

        /**
         * Private, so only the nested NativeBuilder and CustomBuilder can extend this class.
         */
        private Builder(Mode mode) {
            this.mode = mode;
        }

        /**
         * Returns the concrete builder so the shared setters keep the subclass type in a chain, as
         * in customBuilder().userScope(true).generation(...).
         */
        protected abstract B self();

        /** False disables user scope. */
        public B userScope(boolean userScope) {
            this.userScope = userScope; return self();
        }

        /**
         * False disables project scope.
         * User and project disabled together is rejected when building native options.
         */
        public B projectScope(boolean projectScope) {
            this.projectScope = projectScope; return self();
        }

        /** Configures the drain wait; default 60000 ms. */
        public B drainTimeoutMs(long drainTimeoutMs) {
            // Stores the value returned by MemoryValues.positive, which receives the field name
            // drainTimeoutMs.
            this.drainTimeoutMs = MemoryValues.positive(drainTimeoutMs, "drainTimeoutMs");
            return self();
        }

        /** Sets the generation-result subscriber. */
        public B onGenerationResult(MemoryGenerationHandler onGenerationResult) {
            // Null is refused because null already means that no callback is set.
            this.onGenerationResult = Objects.requireNonNull(
                onGenerationResult, "onGenerationResult"
            );
            return self();
        }

        /** Sets the consumption-result subscriber. */
        public B onConsumptionResult(MemoryConsumptionHandler onConsumptionResult) {
            this.onConsumptionResult = Objects.requireNonNull(
                onConsumptionResult, "onConsumptionResult"
            );
            return self();
        }

        public abstract MemoryOptions build();
    }

    /** Native mode options builder. */
    public static final class NativeBuilder extends Builder<NativeBuilder> {
        private NativeBuilder(Mode mode) {
            super(mode);
        }

        @Override protected NativeBuilder self() {
            return this;
        }

        @Override public MemoryOptions build() {
            // Native mode never carries generation or consumption options, so those getters are
            // always empty for it.
            return new MemoryOptions(this, null, null);
        }
    }

    /** Custom mode options builder. */
    public static final class CustomBuilder extends Builder<CustomBuilder> {
        private MemoryGenerationOptions generation;
        private MemoryConsumptionOptions consumption;

        /**
         * The mode is fixed to CUSTOM; the native scope check does not apply to this builder.
         */
        private CustomBuilder() {
            super(Mode.CUSTOM);
        }

        @Override protected CustomBuilder self() {
            return this;
        }

        public CustomBuilder generation(MemoryGenerationOptions generation) {
            this.generation = Objects.requireNonNull(generation, "generation");
            return this;
        }

        public CustomBuilder consumption(MemoryConsumptionOptions consumption) {
            this.consumption = Objects.requireNonNull(consumption, "consumption");
            return this;
        }

        @Override public MemoryOptions build() {
            // Generation and consumption are both optional: whichever was never set is passed as
            // null and appears as an empty Optional.
            return new MemoryOptions(this, generation, consumption);
        }
    }
}
