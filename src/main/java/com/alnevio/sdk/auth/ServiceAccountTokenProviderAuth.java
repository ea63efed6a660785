/*
 * Wraps a ServiceAccountTokenProvider that supplies service-account tokens asynchronously;
 * Auth.serviceAccountTokenProvider builds it, and a null provider throws NullPointerException at
 * construction, not at first use.
 */
package com.alnevio.sdk.auth;

/** Authenticates with service-account tokens fetched from a provider. */
public final class ServiceAccountTokenProviderAuth extends Auth {
    private final ServiceAccountTokenProvider provider;

    ServiceAccountTokenProviderAuth(ServiceAccountTokenProvider provider) {
        if (provider == null) {
            throw new NullPointerException("provider");
        }
        this.provider = provider;
    }

    public ServiceAccountTokenProvider provider() {
        return provider;
    }
}
