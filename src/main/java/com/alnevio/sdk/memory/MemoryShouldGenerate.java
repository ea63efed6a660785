/*
 * Asynchronous hook that decides whether a turn-complete generation runs. It receives the gate
 * input and a cancellation token and returns a stage that completes with the decision; it may also
 * throw.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.permission.CancellationToken;

import java.util.concurrent.CompletionStage;

/** Gate deciding whether turn-complete generation runs. */
@FunctionalInterface
@SuppressWarnings("PMD.SignatureDeclareThrowsException")
public interface MemoryShouldGenerate {
    CompletionStage<MemoryGenerationGateResult> shouldGenerate(
        MemoryGenerationGateInput input, CancellationToken cancellationToken
    ) throws Exception;
}
