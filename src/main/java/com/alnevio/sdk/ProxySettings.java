/*
 * Immutable holder of a proxy URL kept as a SecretValue. none() builds the cleared setting by
 * wrapping an empty string, so a cleared proxy shows up as an empty revealed value, never as null.
 */
package com.alnevio.sdk;

/**
 * Network proxy for a running session. The URL is held as a secret because it may carry
 * credentials; an empty URL clears the proxy.
 */
public final class ProxySettings {
    private final SecretValue proxyUrl;

    private ProxySettings(final SecretValue proxyUrl) {
        // Null is refused, so proxyUrlSecret() never returns null. Clearing the proxy goes through
        // none() instead.
        if (proxyUrl == null) {
            throw new NullPointerException("proxyUrl");
        }
        this.proxyUrl = proxyUrl;
    }

    /** Uses the given proxy URL. */
    public static ProxySettings of(final SecretValue proxyUrl) {
        return new ProxySettings(proxyUrl);
    }

    /** Clears the proxy. */
    public static ProxySettings none() {
        return new ProxySettings(SecretValue.of(""));
    }

    /** The proxy URL; empty means no proxy. */
    public SecretValue proxyUrlSecret() {
        return proxyUrl;
    }
}
