/*
 * Callback that receives each MemoryConsumptionResult; it may finish later through the returned
 * stage, or throw.
 */
package com.alnevio.sdk.memory;

import java.util.concurrent.CompletionStage;

/** Receives memory consumption results. */
@FunctionalInterface
public interface MemoryConsumptionHandler {
    CompletionStage<Void> onResult(MemoryConsumptionResult result) throws Exception;
}
