/*
 * Downloads one locked runtime archive to a destination path, walking a redirect chain hop by hop
 * under one deadline. Each hop re-checks the scheme and the watchdog, picks a proxy from the
 * environment and opens an HttpExchange. It then either follows a redirect or, on 200, checks the
 * announced length and passes the body to ArchiveVerifier.copyVerified with the lock entry. One
 * DownloadWatchdog and one set of proxy authorization values span all hops and are released in the
 * outer finally. Any failure that escapes deletes the destination first.
 */
package com.alnevio.sdk.internal.runtime.managed;

import com.alnevio.sdk.ManagedRuntimeOptions;
import com.alnevio.sdk.RuntimeInstallException;
import com.alnevio.sdk.internal.runtime.Redaction;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * Performs one runtime archive download.
 *
 * <p>Redirects are followed here: every destination is validated, and the
 * configured authorization is only sent to the origin of the original URL.
 */
final class RuntimeDownloader {
    /**
     * Counts redirects followed: hops 0 through 4 may redirect, and a redirect received on hop 5
     * fails.
     */
    private static final int MAX_REDIRECTS = 5;

    private final ManagedRuntimeOptions options;
    private final Map<String, String> environment;
    private final ArchiveExtractor.Cancellation cancellation;
    private final SSLSocketFactory sslSocketFactory;

    RuntimeDownloader(ManagedRuntimeOptions options, Map<String, String> environment,
            ArchiveExtractor.Cancellation cancellation, SSLSocketFactory sslSocketFactory) {
        this.options = options;
        this.environment = environment;
        this.cancellation = cancellation;
        // A null factory falls back to the JVM default; only the authenticated tunnel branch in
        // open uses it.
        this.sslSocketFactory = sslSocketFactory != null
                ? sslSocketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    void download(URI url, RuntimeLockTable.Entry entry, Path destination) {
        // The deadline is fixed once, so redirects, connecting and streaming the body all draw on
        // the same totalTimeoutMs budget.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(options.totalTimeoutMs());
        String source = "runtime download of " + entry.file();
        // Proxy-Authorization values are registered as secret literals for the
        // duration of the download so they are redacted from messages.
        Set<String> proxyLiterals = new HashSet<>();
        DownloadWatchdog watchdog = new DownloadWatchdog(deadline, cancellation);
        try {
            URI current = url;
            for (int hop = 0; ; hop++) {
                // Runs at the top of every hop, so each redirect target must also be HTTPS or
                // loopback HTTP.
                requireAllowedScheme(current);
                checkWatchdog(watchdog, source, current);
                ManagedNet.ProxyChoice proxy;
                try {
                    proxy = ManagedNet.proxyFor(current, environment);
                } catch (IllegalArgumentException refusal) {
                    // The proxy URL/NO_PROXY value may echo userinfo; keep its
                    // text out of the message.
                    throw new RuntimeInstallException(
                            source + " cannot use the configured proxy", refusal);
                }
                // add returns false for a value already seen, so each distinct proxy credential is
                // registered once here and unregistered once in the outer finally.
                if (proxy != null && proxy.proxyAuthorization != null
                        && proxyLiterals.add(proxy.proxyAuthorization)) {
                    Redaction.registerSecretLiteral(proxy.proxyAuthorization);
                }
                // The copy exists because current is reassigned below, and the lambda can capture
                // only effectively final locals. The lambda also passes the original url, which
                // open treats as the origin for Authorization.
                URI requestUri = current;
                HttpExchange exchange;
                try {
                    exchange = ConnectionAwait.open(
                            () -> open(requestUri, url, proxy, watchdog), watchdog, cancellation);
                } catch (SocketTimeoutException e) {
                    // A socket timeout near the deadline is reported as the overall budget being
                    // exceeded rather than as a plain timeout.
                    checkWatchdog(watchdog, source, current, true);
                    throw e;
                } catch (IOException e) {
                    checkWatchdog(watchdog, source, current);
                    throw e;
                }
                try {
                    int status;
                    try {
                        status = exchange.status();
                    } catch (SocketTimeoutException e) {
                        checkWatchdog(watchdog, source, current, true);
                        throw new RuntimeInstallException(
                                source + " timed out waiting for " + current.getHost(), e);
                    } catch (IOException e) {
                        checkWatchdog(watchdog, source, current);
                        throw e;
                    }
                    // These five codes are treated as redirects; any other non-200 status fails
                    // below.
                    if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                        String location = exchange.header("Location");
                        if (location == null || hop >= MAX_REDIRECTS) {
                            throw new RuntimeInstallException(source + " redirected too many times or without Location");
                        }
                        final URI next;
                        try {
                            next = current.resolve(new URI(location));
                        } catch (URISyntaxException e) {
                            // Keep the raw Location out of the message: its
                            // query may carry signatures.
                            throw new RuntimeInstallException(
                                    source + " redirect has a malformed Location", e);
                        }
                        // Only an HTTPS-to-non-HTTPS step is rejected here; HTTP-to-HTTPS passes,
                        // and plain HTTP is limited to loopback by requireAllowedScheme.
                        if ("https".equalsIgnoreCase(current.getScheme())
                                && !"https".equalsIgnoreCase(next.getScheme())) {
                            throw new RuntimeInstallException(source + " redirects HTTPS to an insecure scheme");
                        }
                        current = next;
                        continue;
                    }
                    if (status != 200) {
                        throw new RuntimeInstallException(
                                source + " failed with HTTP " + status + " from " + current.getHost());
                    }
                    long declared = exchange.contentLength();
                    // A negative length means unknown and skips the check. A known length must
                    // equal the locked size, so a 1000-byte response for a 1024-byte entry fails
                    // before any body is read.
                    if (declared >= 0 && declared != entry.size()) {
                        throw new RuntimeInstallException(source + " announces " + declared
                                + " bytes but the SDK lock expects " + entry.size());
                    }
                    // The body is wrapped with the same watchdog and cancellation, and
                    // copyVerified also receives the deadline and the lock entry it checks
                    // against.
                    InputStream in = new BudgetedInputStream(exchange.body(), watchdog, cancellation);
                    try {
                        ArchiveVerifier.copyVerified(in, entry, destination, cancellation, deadline, source);
                    } catch (SocketTimeoutException e) {
                        checkWatchdog(watchdog, source, current, true);
                        throw new RuntimeInstallException(source + " stalled", e);
                    } catch (IOException e) {
                        checkWatchdog(watchdog, source, current);
                        throw e;
                    }
                    // Returning inside the try still runs the finally below, so the exchange is
                    // closed on success as well as on failure.
                    return;
                } finally {
                    try {
                        exchange.close();
                    } catch (IOException ignored) {
                        // Closing is best effort.
                    }
                }
            }
        } catch (RuntimeInstallException e) {
            // The destination may hold a partial copy, so it is removed before rethrowing.
            deleteQuietly(destination);
            throw e;
        } catch (IOException e) {
            deleteQuietly(destination);
            // Because this uses the original url, a cancellation or spent budget replaces the
            // generic I/O failure, naming the first host rather than the hop that failed.
            checkWatchdog(watchdog, source, url);
            throw new RuntimeInstallException(source + " failed: " + e.getMessage(), e);
        } finally {
            // Runs on every exit, success included, so no proxy credential stays registered with
            // Redaction after the call.
            watchdog.close();
            for (String proxyLiteral : proxyLiterals) {
                Redaction.unregisterSecretLiteral(proxyLiteral);
            }
        }
    }

    private void checkWatchdog(DownloadWatchdog watchdog, String source, URI current) {
        checkWatchdog(watchdog, source, current, false);
    }

    /**
     * After a socket timeout, a budget with no more than 100 ms left counts
     * as exhausted.
     */
    private void checkWatchdog(DownloadWatchdog watchdog, String source, URI current,
            boolean afterSocketTimeout) {
        // Cancellation is tested first, so it wins over a deadline that fired at the same time.
        DownloadWatchdog.Reason reason = watchdog.fired();
        if (reason == DownloadWatchdog.Reason.CANCELLED) {
            throw new InstallCancelledException(source + " cancelled");
        }
        // Returns only when the deadline has not fired or passed and, after a socket timeout, more
        // than 100 ms remain; a timeout with 80 ms left throws the budget error.
        if (reason != DownloadWatchdog.Reason.DEADLINE && !watchdog.deadlinePassed()
                && (!afterSocketTimeout || watchdog.remainingMs() > 100L)) {
            return;
        }
        throw new RuntimeInstallException(source + " exceeded its overall time budget of "
                + options.totalTimeoutMs() + " ms while talking to " + current.getHost());
    }

    private void requireAllowedScheme(URI uri) {
        // A missing scheme becomes empty and is refused.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme)) {
            return;
        }
        if ("http".equals(scheme) && ManagedNet.isLoopback(uri.getHost())) {
            return;
        }
        // A malformed Location can put userinfo into the URI text; never
        // include the URL, only its host.
        throw new RuntimeInstallException(
                "runtime download refuses non-HTTPS URL on host " + uri.getHost());
    }

    private HttpExchange open(URI uri, URI origin, ManagedNet.ProxyChoice proxy,
            DownloadWatchdog watchdog) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/octet-stream, */*");
        headers.put("User-Agent", "alnevio-agent-sdk-java managed-runtime");
        // The origin is the original request URL, not the previous hop, so a redirect to another
        // host or port drops the header, and one back to the origin sends it again.
        if (options.authorization().isPresent() && sameOrigin(origin, uri)) {
            headers.put("Authorization", new String(options.authorization().get().reveal()));
        }
        // Each timeout is the configured value capped at int range and at the remaining budget,
        // with a floor of 1 ms. For example, 10000 ms configured with 2500 ms left gives 2500, and
        // a spent budget gives 1.
        long remaining = watchdog.remainingMs();
        int connectTimeout = (int) Math.max(1, Math.min(
                Math.min(Integer.MAX_VALUE, options.connectTimeoutMs()), remaining));
        int readTimeout = (int) Math.max(1, Math.min(
                Math.min(Integer.MAX_VALUE, options.readTimeoutMs()), remaining));
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        // HTTPS through an authenticating proxy uses a hand-built CONNECT
        // tunnel whose sockets the watchdog can abort; everything else goes
        // through URLConnection.
        HttpExchange exchange;
        if (https && proxy != null && proxy.proxyAuthorization != null) {
            exchange = HttpExchange.viaAuthenticatedTunnel(uri, proxy, headers,
                    connectTimeout, readTimeout, sslSocketFactory, watchdog::watch);
        } else {
            exchange = HttpExchange.viaUrlConnection(uri, proxy, headers, connectTimeout, readTimeout);
        }
        // Whichever branch built the exchange, its abort handle is registered with the watchdog.
        watchdog.watch(exchange.abortHandle());
        return exchange;
    }

    /** Origin is scheme/authority, not a credential prefix match. */
    static boolean sameOrigin(URI left, URI right) {
        return left.getScheme().equalsIgnoreCase(right.getScheme())
                && left.getHost() != null
                && left.getHost().equalsIgnoreCase(right.getHost())
                && effectivePort(left) == effectivePort(right);
    }

    private static int effectivePort(URI uri) {
        // Any scheme other than HTTPS defaults to port 80.
        return uri.getPort() >= 0 ? uri.getPort()
                : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
    }

    /**
     * Delete failures are swallowed so they never replace the exception being rethrown.
     */
    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best effort.
        }
    }
}
