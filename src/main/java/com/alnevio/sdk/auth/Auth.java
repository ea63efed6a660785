/*
 * Static factories pick one credential source and return it as the common Auth type: CLI
 * delegation, an explicit or environment-held access token, a service-account key, or an
 * asynchronous service-account or job token provider. Subclass constructors are package-private,
 * so these factories are the public way to obtain one, and the subclass constructors reject null
 * arguments.
 */
package com.alnevio.sdk.auth;

import com.alnevio.sdk.SecretValue;
import com.alnevio.sdk.internal.brand.GeneratedBrandProfile;

/**
 * Typed SDK authentication sources.
 */
public abstract class Auth {
    Auth() {
    }

    /** Delegates authentication to the installed CLI's own credentials. */
    public static Auth alnevioCli() {
        return AlnevioCliAuth.INSTANCE;
    }

    public static Auth accessToken(SecretValue token) {
        return new AccessTokenAuth(token);
    }

    /** Reads the access token from the brand's default environment variable. */
    public static Auth accessTokenEnv() {
        // The no-argument form takes the variable name from GeneratedBrandProfile.
        return accessTokenEnv(GeneratedBrandProfile.INSTANCE.accessTokenEnv());
    }

    public static Auth accessTokenEnv(String environmentVariable) {
        return new AccessTokenEnvAuth(environmentVariable);
    }

    public static Auth serviceAccountKey(SecretValue key) {
        return new ServiceAccountKeyAuth(key);
    }

    public static Auth serviceAccountTokenProvider(ServiceAccountTokenProvider provider) {
        return new ServiceAccountTokenProviderAuth(provider);
    }

    public static Auth jobTokenProvider(JobTokenProvider provider) {
        return new JobTokenProviderAuth(provider);
    }
}
