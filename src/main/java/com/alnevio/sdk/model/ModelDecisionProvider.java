/*
 * Single-method callback that maps a request context to a ModelPolicyResult asynchronously, and
 * may throw any exception.
 */
package com.alnevio.sdk.model;

import java.util.concurrent.CompletionStage;

/**
 * Asynchronous model policy provider.
 */
@FunctionalInterface
public interface ModelDecisionProvider {
    CompletionStage<ModelPolicyResult> resolve(ModelRequestContext context) throws Exception;
}
