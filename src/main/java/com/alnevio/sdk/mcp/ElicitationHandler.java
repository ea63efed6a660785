/*
 * Callback that answers an elicitation request asynchronously and may throw.
 */
package com.alnevio.sdk.mcp;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface ElicitationHandler {
    CompletionStage<ElicitationResult> onElicitation(ElicitationRequest request) throws Exception;
}
