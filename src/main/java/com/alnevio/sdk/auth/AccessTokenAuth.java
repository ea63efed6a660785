/*
 * Carries an explicitly supplied access token as a SecretValue, created through Auth.accessToken,
 * and rejects a null token.
 */
package com.alnevio.sdk.auth;

import com.alnevio.sdk.SecretValue;

/** Explicit access-token credential source. */
public final class AccessTokenAuth extends Auth {
    private final SecretValue token;

    AccessTokenAuth(SecretValue token) {
        if (token == null) {
            throw new NullPointerException("token");
        }
        this.token = token;
    }

    public SecretValue token() {
        return token;
    }
}
