/*
 * Holds optional generation settings: an on/off flag, roots, a prompt and turn-complete options.
 * Each field stays null until it is set, and the getters wrap the fields in Optional. build() runs
 * one cross-field check before it copies the builder's values.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryValues;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Options for memory generation. */
public final class MemoryGenerationOptions {
    private final Boolean enabled;
    private final List<MemoryRoot> roots;
    private final String prompt;
    private final MemoryTurnCompleteOptions turnComplete;

    private MemoryGenerationOptions(Builder builder) {
        // Rejects only an explicit contradiction: enabled(false) together with turn-complete
        // options whose enabled flag is explicitly true throws at build(). If generation is left
        // unset, or the turn-complete flag is unset (orElse(false)), the build succeeds.
        if (Boolean.FALSE.equals(builder.enabled)
                && builder.turnComplete != null
                && Boolean.TRUE.equals(builder.turnComplete.enabled().orElse(false))) {
            throw new IllegalArgumentException("turnComplete cannot be enabled when generation is disabled");
        }
        this.enabled = builder.enabled;
        this.roots = builder.roots;
        this.prompt = builder.prompt;
        this.turnComplete = builder.turnComplete;
    }

    public static Builder builder() { return new Builder(); }
    public Optional<Boolean> enabled() { return Optional.ofNullable(enabled); }
    /** Generation roots, if configured. */
    public Optional<List<MemoryRoot>> roots() { return Optional.ofNullable(roots); }
    public Optional<String> prompt() { return Optional.ofNullable(prompt); }
    public Optional<MemoryTurnCompleteOptions> turnComplete() {
        return Optional.ofNullable(turnComplete);
    }

    public static final class Builder {
        private Boolean enabled;
        private List<MemoryRoot> roots;
        private String prompt;
        private MemoryTurnCompleteOptions turnComplete;

        private Builder() { }

        public Builder enabled(boolean enabled) { this.enabled = enabled; return this; }
        /** Sets the generation roots, validated by root id. */
        public Builder roots(List<MemoryRoot> roots) {
            // Passes MemoryRoot::id so the list is checked by root id.
            this.roots = MemoryValues.entries(roots, MemoryRoot::id, "roots");
            return this;
        }

        /** Sets the generation prompt. */
        public Builder prompt(String prompt) {
            // The prompt is stored as returned by MemoryValues.text, which also receives the field
            // name for its checks.
            this.prompt = MemoryValues.text(prompt, "prompt"); return this;
        }

        /** Sets the turn-complete options and optional gate. */
        public Builder turnComplete(MemoryTurnCompleteOptions turnComplete) {
            // Null is refused because null already marks this option as unset.
            this.turnComplete = Objects.requireNonNull(turnComplete, "turnComplete");
            return this;
        }

        public MemoryGenerationOptions build() { return new MemoryGenerationOptions(this); }
    }
}
