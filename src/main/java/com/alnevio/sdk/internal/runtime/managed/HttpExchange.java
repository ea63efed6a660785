package com.alnevio.sdk.internal.runtime.managed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * One single-use HTTP GET exchange. {@link #viaUrlConnection} serves the
 * direct and plain-proxy paths through {@link HttpURLConnection}; the
 * authenticated-proxy tunnel speaks HTTP/1.1 by hand over a CONNECT tunnel.
 */
abstract class HttpExchange implements Closeable {

    /** Header name must be an RFC 7230 token; the value must hold no control characters. */
    static void validateHeaders(Map<String, String> headers) throws IOException {
        // Guards the wire grammar: a CRLF in a header would otherwise reach
        // the hand-written tunnel request as a forged header line.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // The + quantifier rejects an empty name as well as any separator or space.
            if (!header.getKey().matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
                throw new IOException("invalid HTTP header name");
            }
            String value = header.getValue();
            // An empty value passes, since the loop below then runs zero times.
            if (value == null) {
                throw new IOException("invalid HTTP header value");
            }
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                // Control characters (tab included) and DEL are rejected.
                if (ch < 0x20 || ch == 0x7f) {
                    throw new IOException("invalid HTTP header value");
                }
            }
        }
    }

    /**
     * For the URL-connection form, this call (like header() and contentLength()) is what sends the
     * request if nothing has been sent yet.
     */
    abstract int status() throws IOException;
    abstract String header(String name);
    /** Declared length of the body, or {@code -1} when unknown. */
    abstract long contentLength();
    abstract InputStream body() throws IOException;

    /**
     * Handle that tears the transport down without reading, so a thread
     * blocked in a body read gets an exception.
     */
    abstract Closeable abortHandle();

    /**
     * Sends one GET request through {@link HttpURLConnection}, optionally
     * over the given proxy; redirects are not followed.
     */
    static HttpExchange viaUrlConnection(URI target, ManagedNet.ProxyChoice proxy, Map<String, String> headers,
                                         int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        validateHeaders(headers);
        URL url = target.toURL();
        // A null proxy leaves proxy choice to the platform, which applies the JVM proxy
        // properties; Proxy.NO_PROXY forces a direct connection.
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy.proxy));
        // A 3xx response reaches the caller as its status.
        connection.setInstanceFollowRedirects(false);
        // Both timeouts are in milliseconds, and 0 means wait indefinitely.
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // setRequestProperty replaces an earlier value of the same name.
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (proxy != null && proxy.proxyAuthorization != null) {
            // Set last, so it replaces any caller header of the same name.
            connection.setRequestProperty("Proxy-Authorization", proxy.proxyAuthorization);
        }
        // openConnection does not connect, so a capacity refusal here leaves nothing open on the
        // wire.
        return wrapUrlConnection(connection);
    }

    /**
     * Wraps a platform connection as an exchange holding one capacity permit,
     * released off-thread once {@link #close()} has disposed the connection.
     */
    /** Upper bound on live exchanges, shared by every transport. */
    static final int MAX_CONNECTIONS = 128;
    /**
     * Each disposal task holds one permit until it ends, so at most 128 tasks are ever queued or
     * running, which fits the 128-slot queue plus 4 workers.
     */
    private static final Semaphore CONNECTIONS = new Semaphore(MAX_CONNECTIONS);

    /**
     * Dedicated release workers: neither {@code disconnect()} nor closing a
     * body stream is guaranteed non-blocking. Idle workers expire; on
     * saturation the task is rejected and its permit stays held.
     */
    private static final java.util.concurrent.ThreadPoolExecutor DISPOSALS =
            new java.util.concurrent.ThreadPoolExecutor(4, 4, 30, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<Runnable>(MAX_CONNECTIONS),
                    task -> {
                        // Daemon threads, so pending disposals never keep the JVM alive.
                        Thread thread = new Thread(task, "alnevio-sdk-http-disposal");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());

    static {
        // Lets all four workers exit after 30 idle seconds instead of living as long as the JVM.
        DISPOSALS.allowCoreThreadTimeOut(true);
    }

    static HttpExchange wrapUrlConnection(HttpURLConnection connection) throws IOException {
        // Each exchange holds one permit until its disposal finishes.
        if (!CONNECTIONS.tryAcquire()) {
            throw new IOException("runtime HTTP connection capacity exhausted; retry later");
        }
        return new HttpExchange() {
            private final java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();
            // Closed by the disposal task when body() was called.
            private InputStream body;

            // Disconnects on the calling thread and leaves the permit alone; close() is still
            // needed to release it.
            @Override
            Closeable abortHandle() {
                return new Closeable() {
                    @Override
                    public void close() {
                        connection.disconnect();
                    }
                };
            }

            @Override
            int status() throws IOException {
                // getResponseCode returns -1 when the reply is not valid HTTP.
                return connection.getResponseCode();
            }

            @Override
            String header(String name) {
                return connection.getHeaderField(name);
            }

            @Override
            long contentLength() {
                // -1 when the response declares no length, matching the contract of
                // contentLength().
                return connection.getContentLengthLong();
            }

            // For a status of 400 or more getInputStream throws, so body stays null and disposal
            // only disconnects.
            @Override
            InputStream body() throws IOException {
                // Exceptions propagate to the caller; close() still releases
                // the connection and its permit.
                body = connection.getInputStream();
                return body;
            }

            @Override
            public void close() throws IOException {
                // The compare-and-set makes close() idempotent, so a second call never releases a
                // second permit.
                if (!closed.compareAndSet(false, true)) {
                    return;
                }
                // Both transport calls run off-thread, and the permit
                // releases ONLY after they finish: the permit tracks the
                // socket's life, not the caller's.
                DISPOSALS.execute(() -> {
                    try {
                        try {
                            connection.disconnect();
                        } finally {
                            if (body != null) {
                                body.close();
                            }
                        }
                    } catch (java.io.IOException | RuntimeException ignored) {
                        // best-effort
                    } finally {
                        // Runs even when an Error escapes the calls above, so the permit is
                        // returned.
                        CONNECTIONS.release();
                    }
                });
            }
        };
    }

    /**
     * CONNECT-tunnelled HTTPS through an authenticated proxy. Socket failures
     * become {@link IOException}.
     */
    static HttpExchange viaAuthenticatedTunnel(URI target, ManagedNet.ProxyChoice proxy,
                                               Map<String, String> headers, int connectTimeoutMillis,
                                               int readTimeoutMillis,
                                               javax.net.ssl.SSLSocketFactory ssl,
                                               java.util.function.Consumer<Closeable> abortRegistrar) throws IOException {
        validateHeaders(headers);
        String host = target.getHost();
        // The tunnel always carries TLS, so an absent port means 443.
        int port = target.getPort() >= 0 ? target.getPort() : 443;
        // proxy must hold an HTTP proxy address; Proxy.NO_PROXY has none and fails inside the try
        // below.
        InetSocketAddress proxyAddress = (InetSocketAddress) proxy.proxy.address();
        // The raw proxy socket is registered for abort before it connects;
        // the TLS socket only exists after the tunnel is established.
        Socket raw = new Socket();
        // On refusal, raw is neither connected nor registered for abort.
        if (!CONNECTIONS.tryAcquire()) {
            throw new IOException("runtime HTTP connection capacity exhausted; retry later");
        }
        Socket tls = null;
        // Any failure from here disposes every socket created so far; only a
        // successful return hands them to the exchange.
        try {
            if (abortRegistrar != null) {
                // From here the registrar may close raw from another thread; later socket calls
                // then throw and reach the catch below.
                abortRegistrar.accept(raw);
            }
            // proxyFor stores an unresolved address; rebuilding it from the host string resolves
            // the proxy name at this point.
            raw.connect(new InetSocketAddress(proxyAddress.getHostString(), proxyAddress.getPort()), connectTimeoutMillis);
            // Also bounds the wait for the proxy's CONNECT reply.
            raw.setSoTimeout(readTimeoutMillis);

        // URI.getHost keeps the brackets of an IPv6 literal, so the authority reads like
        // "[::1]:443".
        String authority = host + ":" + port;
        StringBuilder tunnel = new StringBuilder("CONNECT ").append(authority).append(" HTTP/1.1\r\n")
                .append("Host: ").append(authority).append("\r\n")
                .append("Proxy-Authorization: ").append(proxy.proxyAuthorization).append("\r\n")
                .append("User-Agent: alnevio-agent-sdk-java managed-runtime\r\n")
                .append("Proxy-Connection: keep-alive\r\n")
                .append("\r\n");
        OutputStream rawOutput = raw.getOutputStream();
        // ISO-8859-1 writes one byte per char, so the validated header text goes out unchanged.
        rawOutput.write(tunnel.toString().getBytes(StandardCharsets.ISO_8859_1));
        rawOutput.flush();
        // Interim 1xx responses are skipped; only the final head counts.
        Head tunnelHead = Head.readFinal(raw.getInputStream());
        // Only a 2xx reply opens the tunnel; the refusal body is never read.
        if (tunnelHead.status < 200 || tunnelHead.status > 299) {
            String hint = tunnelHead.status == 407 ? " (proxy authentication rejected)" : "";
            throw new IOException("proxy refused the CONNECT tunnel with HTTP " + tunnelHead.status + hint);
        }

            // autoClose true: closing the TLS socket also closes raw.
            SSLSocket secure = (SSLSocket) ssl.createSocket(raw, host, port, true);
            tls = secure;
            // SNI only for DNS names; IP literals still get hostname verification.
            SSLParameters sslParameters = secure.getSSLParameters();
            if (!looksLikeIpLiteral(host)) {
                sslParameters.setServerNames(java.util.Collections.singletonList(new SNIHostName(host)));
            }
            // Makes the handshake check the server certificate against host, IP literals included.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(sslParameters);
            secure.setSoTimeout(readTimeoutMillis);
            // An explicit handshake makes TLS failures surface here, inside the try, rather than
            // on the first write.
            secure.startHandshake();

        // Origin-form request target: raw path and query of the URI's ASCII form.
        java.net.URI wireUri;
        // toASCIIString percent-encodes non-ASCII characters, e.g. "/ü" becomes "/%C3%BC", so the
        // ISO-8859-1 bytes below are exact.
        wireUri = URI.create(target.toASCIIString());
        String pathAndQuery = (wireUri.getRawPath() == null || wireUri.getRawPath().isEmpty()) ? "/" : wireUri.getRawPath();
        if (wireUri.getRawQuery() != null) {
            pathAndQuery += "?" + wireUri.getRawQuery();
        }
        StringBuilder request = new StringBuilder("GET ").append(pathAndQuery).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append(port == 443 ? "" : ":" + port).append("\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Values were validated at the top, so none can break a line.
            request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // The server closes after this response, which ends a body that has no length or chunked
        // framing.
        request.append("Connection: close\r\n\r\n");
        OutputStream tlsOutput = tls.getOutputStream();
        tlsOutput.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        tlsOutput.flush();
        Head head = Head.readFinal(tls.getInputStream());
        // Effectively final copy of tls for the inner class, since tls itself is reassigned.
        Socket armedTls = tls;
        InputStream payload = head.bodyStream(tls.getInputStream());
        return new HttpExchange() {
            private final java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();

            @Override
            Closeable abortHandle() {
                // Closing raw makes a TLS read blocked on it fail; the permit is released only by
                // close().
                return raw;
            }

            @Override
            int status() {
                return head.status;
            }

            @Override
            String header(String name) {
                // Head keys are lower-cased, so the lookup ignores case; an absent header gives
                // null.
                return head.headers.get(name.toLowerCase(java.util.Locale.ROOT));
            }

            @Override
            long contentLength() {
                String declared = header("Content-Length");
                if (declared == null) {
                    return -1;
                }
                try {
                    // A value that is not a decimal number reports as unknown (-1).
                    return Long.parseLong(declared.trim());
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }

            @Override
            InputStream body() {
                return payload;
            }

            @Override
            public void close() throws IOException {
                if (closed.compareAndSet(false, true)) {
                    disposeTunnel(raw, armedTls);
                }
            }
        };
        } catch (IOException e) {
            // tls is still null when the failure comes before the TLS socket exists; closeQuietly
            // skips it.
            disposeTunnel(raw, tls);
            throw e;
        } catch (RuntimeException e) {
            disposeTunnel(raw, tls);
            throw e;
        }
    }

    /** Off-thread teardown; the permit is released only after both sockets are closed. */
    static void disposeTunnel(Socket raw, Socket tls) {
        DISPOSALS.execute(() -> {
            try {
                // Nested finally blocks make sure the permit is released even when a close throws
                // a RuntimeException.
                closeQuietly(raw);
            } finally {
                try {
                    closeQuietly(tls);
                } finally {
                    CONNECTIONS.release();
                }
            }
        });
    }

    private static boolean looksLikeIpLiteral(String host) {
        return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // best-effort release
        }
    }

    /**
     * One response head, read with a strict grammar: CRLF terminators and a
     * size cap. Interim 1xx heads are skipped by {@link #readFinal}. Body
     * framing is chunked, then Content-Length, then read until close.
     */
    static final class Head {
        /**
         * 64 KiB, counting the terminating blank line.
         */
        private static final int MAX_HEAD_BYTES = 64 * 1024;

        final int status;
        final Map<String, String> headers;

        private Head(int status, Map<String, String> headers) {
            this.status = status;
            this.headers = headers;
        }

        /** Reads one head, discarding interim responses (100-continue et al.). */
        static Head readFinal(InputStream in) throws IOException {
            for (int interim = 0; interim < 16; interim++) {
                Head head = read(in);
                // 101 counts as final: after switching protocols no further HTTP head follows.
                if (head.status >= 200 || head.status == 101) {
                    return head;
                }
            }
            throw new IOException("too many interim HTTP responses");
        }

        static Head read(InputStream in) throws IOException {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            int matched = 0;
            // matched counts how many bytes of CRLFCRLF have been seen in a row. For
            // "\r\n\r\r\n\r\n", the second '\r' mismatches at 3 and restarts at 1, then the last
            // three bytes bring it to 4.
            while (matched < 4) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException("connection closed before the HTTP response head was complete");
                }
                raw.write(b);
                // Checked after each write: a head of 65536 bytes passes and one of 65537 fails.
                if (raw.size() > MAX_HEAD_BYTES) {
                    throw new IOException("HTTP response head exceeds " + MAX_HEAD_BYTES + " bytes");
                }
                char expected = "\r\n\r\n".charAt(matched);
                if (b == expected) {
                    matched++;
                } else {
                    matched = b == '\r' ? 1 : 0;
                }
            }
            String text = new String(raw.toByteArray(), StandardCharsets.ISO_8859_1);
            // split drops trailing empty strings, so the blank line adds no entry, and a head that
            // is only "\r\n\r\n" splits to zero elements.
            String[] lines = text.split("\r\n");
            if (lines.length == 0) {
                throw new IOException("missing HTTP status line");
            }
            // Limit 3 keeps a reason phrase with spaces as one element; "HTTP/1.1 200" with no
            // reason is accepted.
            String[] statusLine = lines[0].split(" ", 3);
            if (statusLine.length < 2 || !statusLine[0].startsWith("HTTP/1.")) {
                throw new IOException("malformed HTTP status line");
            }
            int status;
            try {
                status = Integer.parseInt(statusLine[1]);
            } catch (NumberFormatException malformed) {
                throw new IOException("malformed HTTP status code");
            }
            // Codes outside 100-599 are malformed.
            if (status < 100 || status > 599) {
                throw new IOException("malformed HTTP status code");
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // Lines with no colon, or starting with one, are skipped rather than rejected.
                if (colon <= 0) {
                    continue;
                }
                // A repeated header keeps only its last value.
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT),
                        lines[i].substring(colon + 1).trim());
            }
            return new Head(status, headers);
        }

        InputStream bodyStream(InputStream in) {
            String transferEncoding = headers.get("transfer-encoding");
            // "chunked" anywhere in the value takes precedence over Content-Length.
            if (transferEncoding != null && transferEncoding.toLowerCase(java.util.Locale.ROOT).contains("chunked")) {
                return new ChunkedInputStream(in);
            }
            String declared = headers.get("content-length");
            if (declared != null) {
                try {
                    return new BoundedInputStream(in, Long.parseLong(declared.trim()));
                } catch (NumberFormatException ignored) {
                    // fall through to read-until-close
                }
            }
            // No framing: the body runs until the server closes the connection.
            return in;
        }
    }

    /** Content-Length framing: reads end after the declared number of bytes. */
    static final class BoundedInputStream extends InputStream {
        private final InputStream in;
        private long remaining;

        BoundedInputStream(InputStream in, long length) {
            this.in = in;
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            // Also covers a negative declared length, which reads as an empty body.
            if (remaining <= 0) {
                return -1;
            }
            int b = in.read();
            // The declared bytes were promised: running out breaks framing, as in the chunked path.
            if (b < 0) {
                throw new EOFException("connection closed before the declared Content-Length was read");
            }
            remaining--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            checkRead(b, off, len);
            if (len == 0) {
                return 0;
            }
            if (remaining <= 0) {
                return -1;
            }
            // The min is at most len, so the cast to int cannot overflow.
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                throw new EOFException("connection closed before the declared Content-Length was read");
            }
            remaining -= n;
            return n;
        }
    }

    /**
     * {@link InputStream#read(byte[], int, int)} argument validation with the
     * platform's exception types (NullPointerException,
     * IndexOutOfBoundsException).
     */
    private static void checkRead(byte[] buffer, int offset, int length) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }
        // Written as a subtraction so offset + length cannot overflow, e.g. offset 10 with length
        // Integer.MAX_VALUE.
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Chunked framing decoded by hand. EOF inside the body (in a size line or
     * in chunk data) is a framing error, never a clean end of stream.
     */
    static final class ChunkedInputStream extends InputStream {
        private final InputStream in;
        private long chunkRemaining;
        private boolean finished;

        ChunkedInputStream(InputStream in) {
            this.in = in;
        }

        private boolean nextChunk() throws IOException {
            if (finished) {
                return false;
            }
            if (chunkRemaining > 0) {
                return true;
            }
            // After the first chunk, the line read here is the empty rest of the previous data's
            // CRLF. In "5\r\nhello\r\n0\r\n\r\n", the reads after "hello" return "" and then "0".
            String line = readLine();
            // Skip the CRLF that ends the previous chunk's data.
            if (line.isEmpty()) {
                line = readLine();
            }
            int semicolon = line.indexOf(';');
            // Chunk extensions after ';' are ignored.
            String hex = (semicolon >= 0 ? line.substring(0, semicolon) : line).trim();
            if (!hex.matches("[0-9a-fA-F]+")) {
                throw new IOException("malformed chunk size");
            }
            try {
                // More than 16 significant hex digits, or a value from 8000000000000000 up,
                // overflows a long and is rejected.
                chunkRemaining = Long.parseLong(hex, 16);
            } catch (NumberFormatException tooLong) {
                throw new IOException("malformed chunk size");
            }
            if (chunkRemaining == 0) {
                // Trailer lines after the zero chunk are left unread.
                finished = true;
                return false;
            }
            return true;
        }

        private String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            while (true) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException("connection closed inside chunked body");
                }
                if (b == '\n') {
                    return line.toString();
                }
                // CRs are dropped anywhere in the line, and a bare LF also ends it.
                if (b != '\r') {
                    line.append((char) b);
                }
                if (line.length() > 1024) {
                    throw new IOException("chunk header too long");
                }
            }
        }

        @Override
        public int read() throws IOException {
            if (!nextChunk()) {
                return -1;
            }
            int b = in.read();
            // Data bytes were promised: running out breaks framing.
            if (b < 0) {
                throw new EOFException("connection closed inside chunked body");
            }
            chunkRemaining--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            checkRead(b, off, len);
            if (len == 0) {
                return 0;
            }
            if (!nextChunk()) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, chunkRemaining));
            if (n < 0) {
                throw new EOFException("connection closed inside chunked body");
            }
            chunkRemaining -= n;
            return n;
        }
    }
}
