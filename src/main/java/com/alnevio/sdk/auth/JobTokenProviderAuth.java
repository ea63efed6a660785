/*
 * Wraps a JobTokenProvider that supplies job tokens asynchronously; created through
 * Auth.jobTokenProvider, it rejects a null provider when constructed.
 */
package com.alnevio.sdk.auth;

/** Authenticates with job tokens fetched from a provider. */
public final class JobTokenProviderAuth extends Auth {
    private final JobTokenProvider provider;

    JobTokenProviderAuth(JobTokenProvider provider) {
        if (provider == null) {
            throw new NullPointerException("provider");
        }
        this.provider = provider;
    }

    public JobTokenProvider provider() {
        return provider;
    }
}
