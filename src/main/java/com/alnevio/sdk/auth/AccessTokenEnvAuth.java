/*
 * Names the environment variable that holds an access token, not the token itself;
 * Auth.accessTokenEnv creates it and rejects a null name.
 */
package com.alnevio.sdk.auth;

/** Reads an access token from a named environment variable. */
public final class AccessTokenEnvAuth extends Auth {
    private final String environmentVariable;

    AccessTokenEnvAuth(String environmentVariable) {
        if (environmentVariable == null) {
            throw new NullPointerException("environmentVariable");
        }
        this.environmentVariable = environmentVariable;
    }

    public String environmentVariable() {
        return environmentVariable;
    }
}
