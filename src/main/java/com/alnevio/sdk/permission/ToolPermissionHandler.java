package com.alnevio.sdk.permission;

import java.util.concurrent.CompletionStage;

/** Decides whether the agent may use a tool. */
@FunctionalInterface
public interface ToolPermissionHandler {
    /**
     * Answers one request; failures may be thrown directly or come through the stage.
     */
    CompletionStage<PermissionResult> canUseTool(ToolPermissionRequest request,
                                                 CancellationToken cancellation) throws Exception;
}
