package com.alnevio.sdk.memory;

import java.util.concurrent.CompletionStage;

/** Receives a generation attempt outcome, including skips and failures. */
@FunctionalInterface
public interface MemoryGenerationHandler {
    /**
     * Completion of the returned stage marks the handler done, and it may also throw directly.
     */
    CompletionStage<Void> onResult(MemoryGenerationResult result) throws Exception;
}
