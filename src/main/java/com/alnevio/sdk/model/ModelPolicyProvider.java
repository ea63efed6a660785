/*
 * Single-method callback that maps a request context to a model id asynchronously; unlike
 * ModelDecisionProvider it returns only the model.
 */
package com.alnevio.sdk.model;

import java.util.concurrent.CompletionStage;

/**
 * Asynchronous model policy provider.
 */
@FunctionalInterface
public interface ModelPolicyProvider {
    CompletionStage<ModelId> resolveModel(ModelRequestContext context) throws Exception;
}
