/*
 * Carries a service-account key as a SecretValue; Auth.serviceAccountKey builds it and throws
 * NullPointerException for a null key.
 */
package com.alnevio.sdk.auth;

import com.alnevio.sdk.SecretValue;

/** Service-account key credential source. */
public final class ServiceAccountKeyAuth extends Auth {
    private final SecretValue key;

    ServiceAccountKeyAuth(SecretValue key) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        this.key = key;
    }

    public SecretValue key() {
        return key;
    }
}
