package com.alnevio.sdk.internal.runtime.managed;

/**
 * Network policy for the managed runtime: base URL validation and proxy
 * selection from an environment snapshot.
 */
public final class ManagedNet {

    /**
     * The proxy for one request. {@code proxyAuthorization} is
     * {@code Basic base64(userinfo)} when the proxy URL carried user info,
     * otherwise {@code null}.
     */
    public static final class ProxyChoice {

        public final java.net.Proxy proxy;
        public final String proxyAuthorization;

        /**
         * Package-private: outside code receives instances only from proxyFor.
         */
        ProxyChoice(java.net.Proxy proxy, String proxyAuthorization) {
            this.proxy = proxy;
            this.proxyAuthorization = proxyAuthorization;
        }
    }

    private ManagedNet() {}

    /**
     * True for loopback hosts ({@code localhost}, {@code ::1} and
     * {@code 127.x.y.z} literals), brackets allowed.
     */
    public static boolean isLoopback(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(java.util.Locale.ROOT);
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        // Only these two spellings of the IPv6 loopback match.
        return "localhost".equals(h) || "::1".equals(h) || "0:0:0:0:0:0:0:1".equals(h)
                || isLoopbackV4(h);
    }

    /** Strict dotted-quad check for {@code 127.x.y.z}. */
    private static boolean isLoopbackV4(String host) {
        // Limit -1 keeps trailing empty parts, so "127.0.0." fails on its empty fourth part.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4 || !"127".equals(parts[0])) {
            return false;
        }
        for (int i = 1; i < 4; i++) {
            if (parts[i].isEmpty() || parts[i].length() > 3) {
                return false;
            }
            for (int c = 0; c < parts[i].length(); c++) {
                if (parts[i].charAt(c) < '0' || parts[i].charAt(c) > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(parts[i]) > 255) {
                return false;
            }
        }
        return true;
    }

    /** Returns {@code null} when the base URL is acceptable, otherwise the problem. */
    public static String baseUrlProblem(java.net.URI baseUrl) {
        if (baseUrl == null) {
            return "base URL is null";
        }
        if (!baseUrl.isAbsolute() || baseUrl.getHost() == null || baseUrl.getHost().isEmpty()) {
            return "base URL must be an absolute URL with a host";
        }
        if (baseUrl.getRawUserInfo() != null) {
            return "base URL must not contain user info";
        }
        String scheme = baseUrl.getScheme().toLowerCase(java.util.Locale.ROOT);
        if ("https".equals(scheme)) {
            // A path is allowed; a query or fragment is not.
            if (baseUrl.getRawQuery() != null || baseUrl.getRawFragment() != null) {
                return "base URL must not contain a query or fragment";
            }
            return null;
        }
        if ("http".equals(scheme) && isLoopback(baseUrl.getHost())) {
            if (baseUrl.getRawQuery() != null || baseUrl.getRawFragment() != null) {
                return "base URL must not contain a query or fragment";
            }
            return null;
        }
        return "base URL must use https (http is accepted for loopback hosts only)";
    }

    /**
     * Resolves the outgoing proxy for one request from an environment
     * snapshot. Returns {@code null} when {@code -Dhttps.proxyHost} (for
     * https) or {@code -Dhttp.proxyHost} (otherwise) is configured.
     */
    public static ProxyChoice proxyFor(java.net.URI target, java.util.Map<String, String> env) {
        // A target without a scheme is treated as https.
        String scheme = target.getScheme() == null ? "https" : target.getScheme().toLowerCase(java.util.Locale.ROOT);
        // A loopback http target never goes through a proxy, not even one set
        // by JVM properties.
        if ("http".equals(scheme) && isLoopback(target.getHost())) {
            return new ProxyChoice(java.net.Proxy.NO_PROXY, null);
        }
        // A null result makes viaUrlConnection open without an explicit proxy, so the platform
        // applies the JVM properties.
        if (System.getProperty(scheme + ".proxyHost") != null) {
            return null;
        }
        if (env == null) {
            return new ProxyChoice(java.net.Proxy.NO_PROXY, null);
        }
        // Default ports: 443 for https, 80 otherwise.
        int port = target.getPort() >= 0 ? target.getPort() : ("https".equalsIgnoreCase(target.getScheme()) ? 443 : 80);
        // NO_PROXY is checked before any proxy variable is read.
        if (bypassed(target.getHost(), port, lookup(env, "NO_PROXY"))) {
            return new ProxyChoice(java.net.Proxy.NO_PROXY, null);
        }
        // HTTPS_PROXY for https targets, HTTP_PROXY otherwise, ALL_PROXY as fallback.
        String value = lookup(env, "https".equals(scheme) ? "HTTPS_PROXY" : "HTTP_PROXY");
        // Only an unset variable falls back to ALL_PROXY; a blank one gives a direct connection
        // below.
        if (value == null) {
            value = lookup(env, "ALL_PROXY");
        }
        if (value == null || value.trim().isEmpty()) {
            return new ProxyChoice(java.net.Proxy.NO_PROXY, null);
        }
        // Schemeless values are taken as http.
        java.net.URI proxyUri;
        try {
            String trimmedValue = value.trim();
            proxyUri = new java.net.URI(trimmedValue.contains("://")
                    ? trimmedValue : "http://" + trimmedValue);
        } catch (java.net.URISyntaxException e) {
            // The value stays out of the message: it may carry a password.
            throw new IllegalArgumentException("proxy environment variable is not a valid URL");
        }
        if (!"http".equalsIgnoreCase(proxyUri.getScheme())) {
            throw new IllegalArgumentException("proxy URL must use http; TLS and SOCKS proxies are unsupported");
        }
        // A proxy endpoint is host and port only.
        if (proxyUri.getHost() == null) {
            throw new IllegalArgumentException("proxy environment variable has no host");
        }
        if ((proxyUri.getRawPath() != null && !proxyUri.getRawPath().isEmpty())
                || proxyUri.getRawQuery() != null || proxyUri.getRawFragment() != null) {
            throw new IllegalArgumentException("proxy URL must not contain a path, query or fragment");
        }
        // An HTTP proxy without a port defaults to 80.
        int proxyPort = proxyUri.getPort() >= 0 ? proxyUri.getPort() : 80;
        // User info in the proxy URL becomes a Basic Proxy-Authorization value.
        String authorization = null;
        if (proxyUri.getRawUserInfo() != null) {
            // getUserInfo is the decoded form, so "u:p%40s" is encoded as "u:p@s".
            String userInfo = proxyUri.getUserInfo();
            authorization = "Basic " + java.util.Base64.getEncoder().encodeToString(
                    userInfo.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return new ProxyChoice(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                java.net.InetSocketAddress.createUnresolved(proxyUri.getHost(), proxyPort)), authorization);
    }

    /** Upper-case name preferred, lower-case second. */
    static String lookup(java.util.Map<String, String> env, String upper) {
        // The upper-case name wins whenever it is set, even to a blank value.
        String value = env.get(upper);
        return value != null ? value : env.get(upper.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * NO_PROXY matching for port 443: comma-separated items, exact host or
     * domain suffix with optional leading dot.
     */
    static boolean bypassed(String targetHost, String noProxy) {
        return bypassed(targetHost, 443, noProxy);
    }

    /**
     * Port-aware matching: a pattern with a port ({@code localhost:1234},
     * {@code [::1]:1234}) bypasses only that port.
     */
    static boolean bypassed(String targetHost, int targetPort, String noProxy) {
        if (targetHost == null || noProxy == null || noProxy.trim().isEmpty()) {
            return false;
        }
        String host = targetHost.toLowerCase(java.util.Locale.ROOT);
        for (String item : noProxy.split(",")) {
            String pattern = item.trim().toLowerCase(java.util.Locale.ROOT);
            if (pattern.isEmpty()) {
                continue;
            }
            // A trailing port is stripped only for host:port with a single
            // colon or a bracketed IPv6 literal; anything else is a bare IPv6
            // address and is matched whole.
            int sep = pattern.lastIndexOf(':');
            // "localhost:1234" and "[::1]:1234" carry a port; "::1" does not, since its first
            // colon is not its last; ":80" does not either, since sep is 0.
            boolean ported = sep > 0 && (pattern.indexOf(':') == sep
                    || pattern.startsWith("[") && pattern.charAt(sep - 1) == ']');
            if (ported) {
                int port;
                try {
                    // An item whose port is not a number is skipped.
                    port = Integer.parseInt(pattern.substring(sep + 1));
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (port != targetPort) {
                    continue;
                }
                pattern = pattern.substring(0, sep);
            }
            if (pattern.startsWith("[") && pattern.endsWith("]")) {
                pattern = pattern.substring(1, pattern.length() - 1);
            }
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            // One leading dot is dropped, so ".example.com" matches both example.com and
            // a.example.com.
            if (pattern.startsWith(".")) {
                pattern = pattern.substring(1);
            }
            // "*" bypasses every host.
            if ("*".equals(pattern) || pattern.equals(host)) {
                return true;
            }
            // The suffix starts at a dot, so "example.com" matches "a.example.com" but not
            // "badexample.com".
            String suffix = pattern.startsWith(".") ? pattern : "." + pattern;
            if (host.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
