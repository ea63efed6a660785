package com.alnevio.sdk.hook;

import com.alnevio.sdk.json.JsonValue;

import java.util.concurrent.CompletionStage;

/**
 * Asynchronously handles an SDK hook event.
 */
@FunctionalInterface
public interface HookHandler {
    /**
     * Failures can come from a synchronous throw or from an exceptionally completed stage, so
     * callers must handle both.
     */
    CompletionStage<JsonValue> onHookEvent(HookEvent event) throws Exception;
}
