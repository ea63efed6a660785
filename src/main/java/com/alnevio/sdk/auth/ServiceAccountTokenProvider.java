/*
 * A callback that returns a service-account token through a CompletionStage instead of blocking.
 */
package com.alnevio.sdk.auth;

import com.alnevio.sdk.SecretValue;

import java.util.concurrent.CompletionStage;

/** Supplies a service-account token asynchronously. */
public interface ServiceAccountTokenProvider {
    CompletionStage<SecretValue> fetchServiceAccountToken();
}
