/*
 * Holds the immutable settings for an explicit managed-runtime install: cache directory, download
 * policy, server root, authorization credential, local archive and three timeouts. Values are set
 * on the mutable Builder, whose build method checks them and copies them into a new instance;
 * toBuilder does the reverse, copying each field into a fresh Builder so a changed copy never
 * alters the original. The credential is held as a SecretValue and toString prints only whether it
 * is present. Unset optional fields stay null and are exposed as empty Optionals.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.internal.runtime.managed.ManagedNet;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Caller-controlled options for the explicit managed-runtime install API.
 */
public final class ManagedRuntimeOptions {

    /**
     * Whether archives may be downloaded from the network.
     */
    public enum DownloadPolicy {
        /** Network downloads are allowed. */
        ALLOW,
        /** Network downloads are not allowed. */
        DISALLOW
    }

    /** Default connect and read timeout in milliseconds (30 seconds). */
    public static final long DEFAULT_IO_TIMEOUT_MS = 30_000L;

    /**
     * Null in any of these five reference fields means the caller did not set that value.
     */
    private final Path cacheDirectory;
    private final DownloadPolicy downloadPolicy;
    private final URI baseUrl;
    private final SecretValue authorization;
    private final Path localArchive;
    private final long connectTimeoutMs;
    private final long readTimeoutMs;
    /**
     * The three timeouts are in milliseconds and are positive in any built instance, because build
     * rejects zero or negative values.
     */
    private final long totalTimeoutMs;

    private ManagedRuntimeOptions(final Builder builder) {
        this.cacheDirectory = builder.cacheDirectory;
        this.downloadPolicy = builder.downloadPolicy;
        this.baseUrl = builder.baseUrl;
        this.authorization = builder.authorization;
        this.localArchive = builder.localArchive;
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.readTimeoutMs = builder.readTimeoutMs;
        this.totalTimeoutMs = builder.totalTimeoutMs;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gives ALLOW downloads, 30000 ms connect and read timeouts and a 600000 ms total timeout,
     * with every optional field absent.
     */
    public static ManagedRuntimeOptions defaults() {
        return builder().build();
    }

    /**
     * Every field is copied, including the credential reference, so building the returned Builder
     * unchanged yields equal settings.
     */
    public Builder toBuilder() {
        final Builder b = new Builder();
        b.cacheDirectory = cacheDirectory;
        b.downloadPolicy = downloadPolicy;
        b.baseUrl = baseUrl;
        b.authorization = authorization;
        b.localArchive = localArchive;
        b.connectTimeoutMs = connectTimeoutMs;
        b.readTimeoutMs = readTimeoutMs;
        b.totalTimeoutMs = totalTimeoutMs;
        return b;
    }

    /** Explicit cache directory, if set. */
    public Optional<Path> cacheDirectory() {
        return Optional.ofNullable(cacheDirectory);
    }

    public DownloadPolicy downloadPolicy() {
        return downloadPolicy;
    }

    /** Explicit managed-runtime server root, if set. */
    public Optional<URI> baseUrl() {
        return Optional.ofNullable(baseUrl);
    }

    /** Opaque authorization credential, if set. */
    public Optional<SecretValue> authorization() {
        return Optional.ofNullable(authorization);
    }

    /** Optional local managed-runtime archive. */
    public Optional<Path> localArchive() {
        return Optional.ofNullable(localArchive);
    }

    public long connectTimeoutMs() {
        return connectTimeoutMs;
    }

    public long readTimeoutMs() {
        return readTimeoutMs;
    }

    public long totalTimeoutMs() {
        return totalTimeoutMs;
    }

    @Override
    public String toString() {
        return "ManagedRuntimeOptions{cacheDirectory=" + cacheDirectory
                + ", downloadPolicy=" + downloadPolicy
                + ", baseUrl=" + baseUrl
                + ", authorization=" + (authorization == null ? "absent" : "present")
                + ", localArchive=" + localArchive
                + ", connectTimeoutMs=" + connectTimeoutMs
                + ", readTimeoutMs=" + readTimeoutMs
                + ", totalTimeoutMs=" + totalTimeoutMs + '}';
    }

    /** Mutable builder for {@link ManagedRuntimeOptions}. */
    public static final class Builder {
        private Path cacheDirectory;
        private DownloadPolicy downloadPolicy = DownloadPolicy.ALLOW;
        private URI baseUrl;
        private SecretValue authorization;
        private Path localArchive;
        private long connectTimeoutMs = DEFAULT_IO_TIMEOUT_MS;
        private long readTimeoutMs = DEFAULT_IO_TIMEOUT_MS;
        /**
         * DEFAULT_TOTAL_TIMEOUT_MS is declared after this class, but as a compile-time constant
         * its value is already known here.
         */
        private long totalTimeoutMs = DEFAULT_TOTAL_TIMEOUT_MS;

        /**
         * Package-private, so outside code obtains builders only through builder() or toBuilder().
         */
        Builder() {
        }

        public Builder cacheDirectory(final Path cacheDirectory) {
            this.cacheDirectory = cacheDirectory;
            return this;
        }

        public Builder downloadPolicy(final DownloadPolicy downloadPolicy) {
            // Download policy is the only setter that rejects null at once; the other setters
            // accept null to mean absent.
            if (downloadPolicy == null) {
                throw new NullPointerException("downloadPolicy");
            }
            this.downloadPolicy = downloadPolicy;
            return this;
        }

        /** Override the managed-runtime server root for an explicit install attempt. */
        public Builder baseUrl(final URI baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /** Set the opaque authorization credential for an explicit install attempt. */
        public Builder authorization(final SecretValue authorization) {
            this.authorization = authorization;
            return this;
        }

        public Builder localArchive(final Path localArchive) {
            this.localArchive = localArchive;
            return this;
        }

        /**
         * Timeout setters do not check their value; a zero or negative value is reported only when
         * build is called.
         */
        public Builder connectTimeoutMs(final long connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Builder readTimeoutMs(final long readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Builder totalTimeoutMs(final long totalTimeoutMs) {
            this.totalTimeoutMs = totalTimeoutMs;
            return this;
        }

        public ManagedRuntimeOptions build() {
            // For example, readTimeoutMs(0) with the other defaults makes build throw
            // InvalidOptionsException; all three timeouts must be greater than zero.
            if (connectTimeoutMs <= 0 || readTimeoutMs <= 0 || totalTimeoutMs <= 0) {
                throw new InvalidOptionsException("managed runtime timeouts must be positive");
            }
            if (baseUrl != null) {
                // A null result means the URI passed the check; any other text describes the
                // problem and becomes part of the error message.
                final String problem = ManagedNet.baseUrlProblem(baseUrl);
                if (problem != null) {
                    throw new InvalidOptionsException("managed runtime "
                            + problem + (problem.contains("user info")
                            ? "; use authorization(SecretValue)" : ""));
                }
            }
            return new ManagedRuntimeOptions(this);
        }
    }

    /** Default wall-clock budget for a full explicit download attempt in milliseconds (10 minutes). */
    public static final long DEFAULT_TOTAL_TIMEOUT_MS = 600_000L;
}
