/*
 * Immutable yes-or-no decision from the generation gate, carrying an optional reason.
 */
package com.alnevio.sdk.memory;

import java.util.Optional;

/** Decision returned by the turn-complete generation gate. */
public final class MemoryGenerationGateResult {
    private final boolean run;
    private final String reason;

    private MemoryGenerationGateResult(boolean run, String reason) {
        this.run = run;
        this.reason = reason;
    }
    public static MemoryGenerationGateResult run() {
        // A run decision carries no reason, so reason() is empty.
        return new MemoryGenerationGateResult(true, null);
    }
    /**
     * A null reason here also makes reason() empty.
     */
    public static MemoryGenerationGateResult skip(String reason) {
        return new MemoryGenerationGateResult(false, reason);
    }
    /**
     * General form for a decision computed at run time; for example, of(false, "no change") holds
     * the same values as skip("no change").
     */
    public static MemoryGenerationGateResult of(boolean run, String reason) {
        return new MemoryGenerationGateResult(run, reason);
    }
    public boolean shouldRun() { return run; }
    public Optional<String> reason() { return Optional.ofNullable(reason); }
}
