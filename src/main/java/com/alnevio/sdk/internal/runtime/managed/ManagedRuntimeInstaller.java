package com.alnevio.sdk.internal.runtime.managed;

import com.alnevio.sdk.ManagedRuntimeOptions;
import com.alnevio.sdk.RuntimeInstallException;
import com.alnevio.sdk.SecretValue;
import com.alnevio.sdk.internal.brand.BrandProfile;
import com.alnevio.sdk.internal.runtime.Redaction;
import com.alnevio.sdk.json.JsonNumber;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocketFactory;

/**
 * Installs and resolves the managed runtime from the locked runtime table.
 * <p>
 * Layout: {@code <cacheRoot>/<version>/<target>/<sha16>/} where the directory
 * contains the extracted {@code payload/} tree and the {@code .installed.json}
 * marker, which records the archive identity and the size and SHA-256 of the
 * extracted executable. An installation is reused only when its marker matches
 * the locked entry and the executable's bytes match the marker.
 * <p>
 * Installation first joins an in-process single-flight guard keyed by cache
 * root, brand, version, target and archive digest, then takes an in-process
 * lock and an exclusive OS file lock ({@code .lock} in the target directory),
 * then re-checks for a committed installation. A directory at the install path
 * that fails verification is moved aside and deleted before reinstalling.
 * Archive bytes are verified against the locked SHA-256 before extraction into
 * a private staging directory; the commit is a single atomic move performed
 * after verification, extraction and marker writing.
 * <p>
 * Every cache path is checked through {@link TrustedCacheDirectory} before it
 * is used. Pruning deletes only staging directories it created (named
 * {@code .tmp-<uuid>} or {@code .tmp-stale-<uuid>}) or directories whose
 * marker names this brand, their parent target and version, a digest starting
 * with the directory name, and the archive's file and executable.
 */
public final class ManagedRuntimeInstaller {

    /**
     * Marker JSON file name; written inside the staging directory after
     * extraction and before the atomic rename.
     */
    private static final String MARKER = ".installed.json";
    /**
     * Extracted payload subdirectory.
     */
    private static final String PAYLOAD = "payload";
    /**
     * Per-target lock file; held while installing into or pruning that target
     * directory.
     */
    private static final String LOCK = ".lock";
    /**
     * Prefix for the temporary extraction directory.
     */
    private static final String TEMP_PREFIX = ".tmp-";
    /**
     * Classpath location prefix for the bundled archives.
     */
    public static final String CLASSPATH_ARCHIVE_PREFIX = "META-INF/alnevio-sdk/runtime/";
    /**
     * Default managed cache directory name.
     */
    public static final String MANAGED_DIR = "managed";

    /**
     * JVM single-flight gate: at most one in-flight installation per
     * {@code cacheRoot|brand|version|target|sha256}; concurrent callers in this
     * JVM await its result instead of duplicating the download and extraction.
     * Entries are removed when installation finishes, success or failure.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<Path>> IN_FLIGHT =
        new ConcurrentHashMap<String, CompletableFuture<Path>>();

    /**
     * Per-lockfile in-process gate held together with the OS file lock, since
     * a file lock does not serialize threads of one JVM. Keyed by canonical
     * lock path.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> JVM_LOCKS =
        new ConcurrentHashMap<String, ReentrantLock>();

    private final BrandProfile brand;
    private final RuntimeLockTable table;
    private final ManagedRuntimeOptions options;
    private final Map<String, String> environment;
    private final Path cacheRoot;
    private final PlatformTarget platform;
    private final Diagnostics diagnostics;
    private final ArchiveExtractor.Cancellation cancellation;
    private final RuntimeLockTable.Entry entry;
    // Optional TLS socket factory for downloads; null uses the platform default.
    private volatile SSLSocketFactory sslSocketFactory;

    /**
     * Constructs the installer.
     *
     * @param brand cli profile
     * @param table locked runtime table
     * @param options installer options
     * @param environment process environment passed to the downloader
     * @param userHome JVM user home used to derive the default cache root
     * @param platform resolved platform
     * @param diagnostics diagnostic sink
     * @param cancellation cooperative cancellation
     */
    public ManagedRuntimeInstaller(BrandProfile brand, RuntimeLockTable table,
            ManagedRuntimeOptions options, Map<String, String> environment, Path userHome,
            PlatformTarget platform, Diagnostics diagnostics,
            ArchiveExtractor.Cancellation cancellation) {
        // With a configured cache directory, userHome is not needed and may be null.
        if (brand == null || table == null || options == null || environment == null
                || (!options.cacheDirectory().isPresent() && userHome == null) || platform == null) {
            throw new NullPointerException("installer arguments");
        }
        this.brand = brand;
        this.table = table;
        this.options = options;
        this.environment = environment;
        // The root is absolute and normalized because trustCachePath compares paths against it
        // with startsWith, and the single-flight key embeds it.
        this.cacheRoot = options.cacheDirectory().isPresent()
            ? options.cacheDirectory().get().toAbsolutePath().normalize()
            : userHome.resolve(brand.configDirectoryName()).resolve("runtimes")
                .resolve(MANAGED_DIR).toAbsolutePath().normalize();
        this.platform = platform;
        this.diagnostics = diagnostics;
        this.cancellation = cancellation;
        // The entry is null on an unsupported platform. Then install() and installDirectory()
        // throw and installed() returns null.
        this.entry = platform.id() == null
            ? null : table.entry(brand.brandId(), platform.id());
    }

    /**
     * The field is volatile so a factory set from another thread is seen when the downloader is
     * built.
     */
    void sslSocketFactory(SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
    }

    /**
     * Managed cache root.
     *
     * @return absolute cache root
     */
    public Path cacheRoot() {
        return cacheRoot;
    }

    /**
     * Resolved detected platform.
     *
     * @return platform
     */
    public PlatformTarget platform() {
        return platform;
    }

    /**
     * Locked version.
     *
     * @return locked version
     */
    public String lockedVersion() {
        return table.cliVersion();
    }

    /**
     * Locked entry for this platform, or {@code null} when the platform is
     * unsupported.
     *
     * @return lock entry or null
     */
    public RuntimeLockTable.Entry lockedEntry() {
        return entry;
    }

    /**
     * Stable reason the managed candidate is unavailable on this platform, or
     * {@code null} when a locked archive can be installed here. Names the
     * platform target or locked version so a miss is actionable.
     *
     * @return unsupported reason or null
     */
    public String unsupportedReason() {
        // The platform's own reason comes first, since no lock entry is looked up for an
        // unidentified platform.
        if (platform.id() == null) {
            return platform.reason();
        }
        if (entry == null) {
            return "no locked " + brand.cliName() + " " + table.cliVersion()
                + " archive for platform " + platform.id();
        }
        return null;
    }

    /**
     * Resolves the managed candidate: reuses a verified installation or
     * installs the locked runtime. On an unsupported platform the reason is
     * recorded in the search trail and null is returned.
     *
     * @param searched search trail accumulator
     * @return installed executable or null
     */
    public Path resolve(List<String> searched) {
        String unsupported = unsupportedReason();
        if (unsupported != null) {
            searched.add("managed runtime (not available: " + unsupported + ")");
            emit("managed_runtime_unsupported_platform", unsupported);
            return null;
        }
        // Reached only with a non-null entry, so installDirectory() cannot throw here.
        searched.add("managed runtime " + installDirectory());
        return install();
    }

    /**
     * Returns an already verified managed installation without taking the
     * install lock, downloading, extracting or pruning. Corrupt material yields
     * null rather than a failure.
     *
     * @return verified executable or null
     */
    public Path installed() {
        if (entry == null) {
            return null;
        }
        // Uses create = false so this read-only probe never creates directories.
        trustCachePath(installDirectory(), false);
        return committedExecutable(installDirectory());
    }

    /**
     * Installs (or reuses) the locked runtime and returns its executable path.
     * <p>
     * A verified installed copy is reused. Otherwise one caller per install key
     * in this JVM performs the installation while others wait for its result.
     *
     * @return executable path
     */
    public Path install() {
        if (entry == null) {
            throw new RuntimeInstallException("no managed runtime: " + unsupportedReason());
        }
        // This fast path takes no locks; installLocked repeats the check under them.
        Path cached = installed();
        if (cached != null) {
            emit("managed_runtime_reused", cached.toString());
            return cached;
        }
        // The key includes the cache root and archive digest. Installers with different roots or
        // lock entries never wait on each other.
        String key = cacheRoot + "|" + brand.brandId() + "|" + table.cliVersion()
            + "|" + entry.target() + "|" + entry.sha256();
        // Each pass either owns the install, returns another owner's result, or throws. It repeats
        // only after a concurrent owner failed.
        while (true) {
            CompletableFuture<Path> mine = new CompletableFuture<Path>();
            CompletableFuture<Path> existing = IN_FLIGHT.putIfAbsent(key, mine);
            if (existing == null) {
                // Owner: perform the file-locked, re-checked installation and
                // publish the outcome to any concurrent callers.
                try {
                    Path result = installLocked();
                    // The guard entry is removed before the future completes. A waiter that sees a
                    // failure and loops back to putIfAbsent then finds the slot free, instead of
                    // finding this already-failed future again and spinning on it.
                    IN_FLIGHT.remove(key, mine);
                    mine.complete(result);
                    return result;
                } catch (RuntimeException failure) {
                    IN_FLIGHT.remove(key, mine);
                    mine.completeExceptionally(failure);
                    throw failure;
                } catch (Error failure) {
                    IN_FLIGHT.remove(key, mine);
                    mine.completeExceptionally(failure);
                    throw failure;
                }
            }
            // A null result means the owner failed with a RuntimeException and the guard entry is
            // already gone. The loop claims the slot and installs itself. A non-runtime cause is
            // thrown instead, so retries happen only after runtime failures.
            Path result = awaitOther(existing);
            if (result != null) {
                return result;
            }
            // The owner failed with a runtime exception; claim and run again.
        }
    }

    /**
     * Waits for another caller's in-flight installation, honoring the
     * install budget and cancellation while waiting.
     * <p>
     * Returns the owner's executable when it succeeded. When the owner failed
     * with a runtime exception this returns null, letting this caller claim and
     * rerun the installation itself.
     *
     * @param existing in-flight guard entry
     * @return completed result, or null when the caller should install alone
     */
    private Path awaitOther(CompletableFuture<Path> existing) {
        long started = System.nanoTime();
        // Each wait (this one, the JVM gate and the file lock) measures the budget from its own
        // start.
        long budget = TimeUnit.MILLISECONDS.toNanos(options.totalTimeoutMs());
        while (true) {
            checkCancelled("runtime installation cancelled while waiting for a concurrent install");
            try {
                long remaining = budget - (System.nanoTime() - started);
                if (remaining <= 0L) {
                    throw new RuntimeInstallException("runtime installation exceeded its overall"
                        + " time budget while waiting for a concurrent install");
                }
                // Waits in slices of at most 200 ms so cancellation is rechecked between them. The
                // slice is capped by what is left of the budget. Example: with a 1000 ms budget
                // and 900 ms elapsed, the last wait is 100 ms.
                return existing.get(
                    Math.min(TimeUnit.MILLISECONDS.toNanos(200L), remaining),
                    TimeUnit.NANOSECONDS);
            } catch (TimeoutException waiting) {
                // keep polling while the owner runs
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new RuntimeInstallException("runtime installation interrupted", interrupted);
            } catch (ExecutionException failed) {
                Throwable cause = failed.getCause();
                // An Error or checked cause is wrapped and thrown with no retry.
                if (cause instanceof RuntimeException) {
                    // The owner's install failed; retry as a new owner.
                    return null;
                }
                throw new RuntimeInstallException("runtime installation failed", cause);
            }
        }
    }

    /**
     * The actual installation under the in-process lock and the exclusive
     * file lock.
     *
     * @return executable path
     */
    private Path installLocked() {
        // This is the only path that creates cache directories (create = true). Every other check
        // uses false.
        Path targetDir = cacheRoot.resolve(table.cliVersion()).resolve(entry.target());
        trustCachePath(targetDir, true);
        long started = System.currentTimeMillis();
        Path lockFile = targetDir.resolve(LOCK);
        // The JVM gate is taken before the file lock. Both are released in reverse order below,
        // with the gate last.
        ReentrantLock jvmLock = jvmLock(lockFile);
        // Serializes installers and pruners in this JVM; other processes are
        // excluded by the OS lock below.
        acquireJvmLock(jvmLock, targetDir);
        try {
            FileChannel channel;
            try {
                channel = FileChannel.open(lockFile,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS);
            } catch (IOException failure) {
                throw new RuntimeInstallException("cannot open runtime install lock in "
                    + targetDir + ": " + failure.getMessage(), failure);
            }
            try {
                FileLock lock = acquire(channel, targetDir);
                try {
                    // Re-check after acquiring: another process or an earlier
                    // installer in this JVM may have finished while we waited.
                    Path cached = installed();
                    if (cached != null) {
                        emit("managed_runtime_reused", cached.toString());
                        return cached;
                    }
                    emit("managed_runtime_install_started", entry.toString());
                    Path executable = materialize(targetDir);
                    emit("managed_runtime_installed",
                        executable + " in " + (System.currentTimeMillis() - started) + " ms");
                    return executable;
                } finally {
                    try {
                        // Release failures are ignored because closing the channel also releases
                        // the lock.
                        lock.release();
                    } catch (IOException ignored) {
                        // releasing failed; the channel close below drops it
                    }
                }
            } finally {
                try {
                    channel.close();
                } catch (IOException ignored) {
                    // best effort
                }
            }
        } finally {
            jvmLock.unlock();
        }
    }

    /**
     * The in-process reentrant gate for a lock file.
     *
     * @param lockFile lock path
     * @return gate for its canonical target
     */
    private static ReentrantLock jvmLock(Path lockFile) {
        String key;
        try {
            // Only the parent is resolved with toRealPath, because the lock file may not exist
            // yet. Two spellings of one target directory, such as through a symlink, map to one
            // key and so one gate. The parent must exist, which trustCachePath(targetDir, true)
            // ensures first.
            key = lockFile.getParent().toRealPath().resolve(lockFile.getFileName())
                .toString();
        } catch (IOException failure) {
            throw new RuntimeInstallException("cannot resolve runtime lock directory",
                failure);
        }
        // If two threads race, the loser of putIfAbsent adopts the winner's lock, so every caller
        // for a key shares one instance. Entries are never removed, so a gate lives as long as the
        // JVM.
        ReentrantLock lock = JVM_LOCKS.get(key);
        if (lock == null) {
            ReentrantLock fresh = new ReentrantLock();
            lock = JVM_LOCKS.putIfAbsent(key, fresh);
            if (lock == null) {
                lock = fresh;
            }
        }
        return lock;
    }

    /**
     * Acquires an in-process gate within the installation budget while checking
     * cancellation between bounded waits. Same-thread reentry succeeds
     * immediately.
     *
     * @param lock in-process gate
     * @param targetDir target for diagnostics
     */
    private void acquireJvmLock(ReentrantLock lock, Path targetDir) {
        long started = System.nanoTime();
        long budget = TimeUnit.MILLISECONDS.toNanos(options.totalTimeoutMs());
        while (true) {
            checkCancelled("runtime installation cancelled while waiting for the install lock");
            try {
                // The timed tryLock bounds each wait to 100 ms so cancellation is checked between
                // attempts. If this thread already holds the reentrant gate, it returns at once.
                if (lock.tryLock(100L, TimeUnit.MILLISECONDS)) {
                    return;
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new RuntimeInstallException("runtime installation interrupted", interrupted);
            }
            // The deadline is tested only after an attempt, so even a zero budget gets one 100 ms
            // try.
            if (System.nanoTime() - started >= budget) {
                throw new RuntimeInstallException("timed out waiting for the runtime install lock"
                    + " in " + targetDir + " (another install or prune in this JVM holds it)");
            }
        }
    }

    /**
     * Acquires the per-target install lock within the timeout while checking
     * cancellation between attempts.
     *
     * @param channel lock channel
     * @param targetDir target for diagnostics
     * @return held lock
     */
    private FileLock acquire(FileChannel channel, Path targetDir) {
        long started = System.nanoTime();
        long budget = TimeUnit.MILLISECONDS.toNanos(options.totalTimeoutMs());
        while (true) {
            checkCancelled("runtime installation cancelled while waiting for the install lock");
            try {
                // tryLock does not block; null means another process holds the lock.
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    return lock;
                }
            } catch (OverlappingFileLockException sameJvmRetry) {
                // another thread of this JVM holds the lock; retry below
            } catch (IOException failure) {
                throw new RuntimeInstallException("runtime install lock failed in "
                    + targetDir + ": " + failure.getMessage(), failure);
            }
            if (System.nanoTime() - started >= budget) {
                throw new RuntimeInstallException("timed out waiting for the runtime install lock"
                    + " in " + targetDir + " (another process may be installing)");
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new RuntimeInstallException("runtime installation interrupted", interrupted);
            }
        }
    }

    /**
     * Obtains, verifies, extracts, marks and atomically installs the locked
     * archive. The payload is staged in a private temporary directory beside
     * the install directory, which is cleaned up after the rename succeeds or
     * fails.
     *
     * @param targetDir platform directory holding the install lock
     * @return executable path
     */
    private Path materialize(Path targetDir) {
        Path finalDir = installDirectory();
        // Re-check under the lock: a verified installation that cannot be made
        // executable is reported instead of being replaced.
        if (isCommittedButNotExecutable(finalDir)) {
            throw new RuntimeInstallException("managed runtime at " + finalDir
                + " is installed but not executable (cache on a noexec mount?);"
                + " point ManagedRuntimeOptions.cacheDirectory at an executable"
                + " file system or set alnevioCliPath");
        }
        // Reaching here means the install was not verified, or restoring its mode made it
        // executable; the latter is returned.
        Path repaired = committedExecutable(finalDir);
        if (repaired != null) {
            return repaired;
        }
        // A directory at the install path that fails verification cannot be
        // adopted. Move it aside to a unique quarantine name and delete it
        // there; incomplete cleanup stops before publishing another directory.
        if (Files.exists(finalDir, LinkOption.NOFOLLOW_LINKS)) {
            Path quarantine = targetDir.resolve(TEMP_PREFIX + "stale-"
                + UUID.randomUUID());
            try {
                Files.move(finalDir, quarantine, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException failure) {
                throw new RuntimeInstallException("runtime cache directory " + finalDir
                    + " is not a valid install and cannot be moved aside: "
                    + failure.getMessage(), failure);
            }
            deleteTree(quarantine);
            // notExists is false both when the path exists and when its status cannot be
            // determined. Either case stops here, before another directory is published at
            // finalDir.
            if (!Files.notExists(quarantine, LinkOption.NOFOLLOW_LINKS)) {
                throw new RuntimeInstallException("stale runtime cleanup incomplete; retry cleanup at "
                    + quarantine);
            }
            emit("managed_runtime_stale_install_removed", finalDir.toString());
        }
        // Staging is created inside targetDir so the final move stays on the same file system.
        Path temp = createPrivateDirectory(targetDir);
        try {
            Path archive = temp.resolve(entry.file());
            obtainVerifiedArchive(archive);
            Path payload = temp.resolve(PAYLOAD);
            List<String> files;
            try {
                files = ArchiveExtractor.extract(archive, entry.zip(), payload, cancellation);
                // The archive is deleted after extraction so it is not committed into the install
                // directory along with the payload.
                Files.delete(archive);
            } catch (IOException failure) {
                throw new RuntimeInstallException("cannot extract " + entry.file()
                    + ": " + failure.getMessage(), failure);
            }
            // The extracted names must contain the locked executable as an exact relative name.
            if (!files.contains(entry.executable())) {
                throw new RuntimeInstallException(entry.file() + " does not contain the"
                    + " locked executable " + entry.executable());
            }
            Path executable = payload.resolve(entry.executable());
            try {
                // Order: mode first, then the marker, which fingerprints the executable's bytes
                // and is therefore written last among payload changes. The whole sequence precedes
                // the rename, so a committed directory always carries its marker.
                ArchiveExtractor.markExecutable(executable);
                writeMarker(temp);
                ArchiveExtractor.shareReadable(temp, executable);
            } catch (IOException failure) {
                throw new RuntimeInstallException("cannot mark " + entry.executable()
                    + " executable: " + failure.getMessage(), failure);
            }
            // Checked before the rename so an unusable tree is never published at the install
            // path.
            if (!Files.isExecutable(executable)) {
                throw new RuntimeInstallException("extracted " + entry.executable()
                    + " under " + targetDir + " is not executable (cache on a noexec"
                    + " mount?); point ManagedRuntimeOptions.cacheDirectory at an"
                    + " executable file system or set alnevioCliPath");
            }
            try {
                // Staging and install directories share targetDir, so this is a same-directory
                // rename, and a reader sees either no install or a complete one with its marker.
                // If the rename fails but a verified executable is already present, that
                // installation is adopted.
                Files.move(temp, finalDir, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException failure) {
                Path committed = committedExecutable(finalDir);
                if (committed == null) {
                    throw new RuntimeInstallException("cannot commit runtime into "
                        + finalDir + ": " + failure.getMessage(), failure);
                }
                return committed;
            }
            // Re-reads the marker and rehashes the executable at its committed location before
            // returning it.
            Path committed = committedExecutable(finalDir);
            if (committed == null) {
                throw new RuntimeInstallException("runtime install verification failed in " + finalDir);
            }
            return committed;
        } finally {
            // After a successful rename temp no longer exists, and deleteTree returns at once. On
            // failure it removes the partial staging tree.
            deleteTree(temp);
        }
    }

    /**
     * Creates a private staging directory under the validated install target.
     * The random directory name belongs to the successful creator; on POSIX
     * file systems its mode is owner-only rather than inherited from the
     * process umask.
     *
     * @param targetDir validated install target
     * @return newly created private staging directory
     */
    private Path createPrivateDirectory(Path targetDir) {
        // createDirectory fails when the name exists, so only the caller that created this random
        // name owns it.
        Path temp = targetDir.resolve(TEMP_PREFIX + UUID.randomUUID());
        try {
            try {
                FileAttribute<?> owner =
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"));
                Files.createDirectory(temp, owner);
            } catch (UnsupportedOperationException nonPosix) {
                Files.createDirectory(temp);
            }
            return temp;
        } catch (IOException failure) {
            throw new RuntimeInstallException("cannot create a private install directory in "
                + targetDir + ": " + failure.getMessage(), failure);
        }
    }

    /**
     * Prepares the verified archive inside the private staging directory.
     * A configured local archive is used first, then a bundled classpath
     * archive; either is copied with digest verification, and a failure is an
     * error rather than a reason to download. Network downloads are attempted
     * only when no local source exists and downloads are allowed.
     *
     * @param destination verified archive path
     */
    private void obtainVerifiedArchive(Path destination) {
        // A configured local archive wins over a bundled archive and over downloading, whatever
        // the download policy.
        if (options.localArchive().isPresent()) {
            // The configured archive must still match the locked digest; it is
            // streamed through the verifying copy rather than buffered.
            Path local = options.localArchive().get();
            if (!Files.isRegularFile(local)) {
                throw new RuntimeInstallException("configured local runtime archive is not a file: " + local);
            }
            try {
                InputStream in = Files.newInputStream(local);
                try {
                    copyVerified(in, destination, "local archive " + local);
                } finally {
                    in.close();
                }
            } catch (IOException failure) {
                throw new RuntimeInstallException("cannot read local runtime archive "
                    + local + ": " + failure.getMessage(), failure);
            }
            return;
        }
        // Once a classpath archive is found, any failure is final: the
        // installer never falls through to downloading over it.
        InputStream resource = classpathArchive(entry.file());
        if (resource != null) {
            try {
                try {
                    copyVerified(resource, destination, "classpath archive " + CLASSPATH_ARCHIVE_PREFIX + entry.file());
                } finally {
                    resource.close();
                }
            } catch (IOException failure) {
                throw new RuntimeInstallException("cannot read classpath runtime archive "
                    + entry.file() + ": " + failure.getMessage(), failure);
            }
            return;
        }
        if (options.downloadPolicy() == ManagedRuntimeOptions.DownloadPolicy.DISALLOW) {
            throw new RuntimeInstallException("managed runtime " + brand.cliName() + " "
                + table.cliVersion() + " for " + entry.target() + " is not installed and downloads"
                + " are disallowed; provide the archive " + entry.file()
                + " via ManagedRuntimeOptions.localArchive or on the classpath under "
                + CLASSPATH_ARCHIVE_PREFIX + ", pre-install it with AlnevioClient.installRuntime(),"
                + " or set alnevioCliPath");
        }
        URI url = downloadUrl();
        // The literal is registered before the download starts, so any message carrying it during
        // the download is redacted. It is unregistered in the finally block.
        String literal = registerAuthorization();
        try {
            RuntimeDownloader downloader = new RuntimeDownloader(
                options, environment, cancellation, sslSocketFactory);
            downloader.download(url, entry, destination);
        } finally {
            // The authorization literal is registered only for this download.
            if (literal != null) {
                Redaction.unregisterSecretLiteral(literal);
            }
        }
    }

    /**
     * Opens a bundled {@code META-INF/alnevio-sdk/runtime/<file>} archive, trying
     * the thread context classloader first and this SDK's own classloader
     * second.
     * <p>
     * Security managers that forbid either lookup are treated as "not bundled"
     * and the caller continues with the download path.
     *
     * @param file archive file name (not a path)
     * @return an open stream, or null when no bundled archive exists for it
     */
    private static InputStream classpathArchive(String file) {
        String name = CLASSPATH_ARCHIVE_PREFIX + file;
        InputStream in = null;
        try {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if (context != null) {
                in = context.getResourceAsStream(name);
            }
        } catch (SecurityException denied) {
            // continue below with this SDK's own classloader
        }
        if (in == null) {
            try {
                ClassLoader own = ManagedRuntimeInstaller.class.getClassLoader();
                in = own == null
                    ? ClassLoader.getSystemResourceAsStream(name)
                    : own.getResourceAsStream(name);
            } catch (SecurityException denied) {
                return null;
            }
        }
        return in;
    }

    /**
     * Download URL: the option override, otherwise the lock table's base URL
     * for the brand, + version + file.
     *
     * @return download URL
     */
    public URI downloadUrl() {
        // orElse evaluates table.baseUrl even when an override is present.
        URI base = options.baseUrl().orElse(table.baseUrl(brand.brandId()));
        if (base == null) {
            throw new RuntimeInstallException("no download base URL for brand " + brand.brandId());
        }
        String text = base.toString();
        if (!text.endsWith("/")) {
            text = text + "/";
        }
        return URI.create(text + table.cliVersion() + "/" + entry.file());
    }

    /**
     * Registers the configured download authorization for redaction and
     * returns its exact literal, or null without credentials.
     *
     * @return exact authorization value or null when absent
     */
    private String registerAuthorization() {
        if (!options.authorization().isPresent()) {
            return null;
        }
        String literal = new String(options.authorization().get().reveal());
        Redaction.registerSecretLiteral(literal);
        return literal;
    }

    private void copyVerified(InputStream in, Path destination, String source)
            throws IOException {
        ArchiveVerifier.copyVerified(in, entry, destination, cancellation, 0L, source);
    }

    /**
     * Writes the install marker after extraction. It binds the archive digest
     * to the size and SHA-256 of the extracted executable, so reuse can verify
     * the exact bytes.
     *
     * @param directory directory to receive the marker
     */
    private void writeMarker(Path directory) {
        Map<String, JsonValue> members = new LinkedHashMap<>();
        // isPrunableRuntime accepts only format 1, so changing this value makes pruning skip the
        // new markers.
        members.put("format", JsonNumber.of(1L));
        members.put("brand", JsonString.of(brand.brandId()));
        members.put("cliVersion", JsonString.of(table.cliVersion()));
        members.put("target", JsonString.of(entry.target()));
        members.put("file", JsonString.of(entry.file()));
        members.put("sha256", JsonString.of(entry.sha256()));
        members.put("executable", JsonString.of(entry.executable()));
        Path executable = directory.resolve(PAYLOAD).resolve(entry.executable());
        try {
            // The size enables a cheap mismatch check in verifiedExecutable before the full hash.
            members.put("executableSize", JsonNumber.of(Files.size(executable)));
            members.put("executableSha256", JsonString.of(fileSha256(executable)));
        } catch (IOException failure) {
            throw new RuntimeInstallException("cannot fingerprint the extracted executable: "
                + failure.getMessage(), failure);
        }
        // Recorded only; marker validation and pruning do not read it.
        members.put("installedAtEpochMs", JsonNumber.of(System.currentTimeMillis()));
        byte[] json = JsonObject.of(members).toJson().getBytes(StandardCharsets.UTF_8);
        try {
            Files.write(directory.resolve(MARKER), json);
        } catch (IOException failure) {
            throw new RuntimeInstallException("cannot write the runtime install marker: "
                + failure.getMessage(), failure);
        }
    }

    /**
     * Install directory for the locked archive: version / target / sha-prefix.
     * Including the digest prefix keeps archives with different lock entries
     * for the same version and target in separate directories.
     *
     * @return install directory
     */
    public Path installDirectory() {
        if (entry == null) {
            throw new RuntimeInstallException(unsupportedReason());
        }
        return cacheRoot.resolve(table.cliVersion()).resolve(entry.target())
            .resolve(entry.sha256().substring(0, 16));
    }

    /**
     * Tries to restore the executable bit on a verified committed executable
     * that lacks it.
     *
     * @param directory committed install directory
     * @return true when a verified executable exists but still is not executable
     */
    private boolean isCommittedButNotExecutable(Path directory) {
        Path executable = verifiedExecutable(directory);
        if (executable == null || Files.isExecutable(executable)) {
            return false;
        }
        try {
            ArchiveExtractor.markExecutable(executable);
        } catch (IOException failure) {
            throw new RuntimeInstallException("cannot restore runtime executable permissions", failure);
        }
        // True only when the executable is still not executable after the attempt to restore its
        // mode.
        return !Files.isExecutable(executable);
    }

    /**
     * Reads and validates an install marker, accepting it only when it names
     * the locked archive digest, executable and version and carries an
     * executable fingerprint.
     *
     * @param directory install directory
     * @return parsed marker object, or null
     */
    private JsonObject readMarker(Path directory) {
        Path marker = directory.resolve(MARKER);
        // Reject a symlinked marker and bound its size before parsing; a
        // legitimate marker is small.
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(marker,
                LinkOption.NOFOLLOW_LINKS)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Enforces a 16 KiB cap, checked before each append. Example: four full 4096-byte
                // reads reach exactly 16384 and pass; any further byte makes this return null.
                if (out.size() + count > 16 * 1024) {
                    return null;
                }
                out.write(buffer, 0, count);
            }
            JsonValue parsed = JsonValue.parse(new String(
                out.toByteArray(), StandardCharsets.UTF_8));
            if (!parsed.isObject()) {
                return null;
            }
            JsonObject object = parsed.asObject();
            boolean matches = entry.sha256().equals(string(object, "sha256"))
                && entry.executable().equals(string(object, "executable"))
                && table.cliVersion().equals(string(object, "cliVersion"))
                && string(object, "executableSha256") != null
                // A missing or negative size fails the check.
                && number(object, "executableSize") >= 0;
            return matches ? object : null;
        } catch (IOException unreadable) {
            return null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * The locked executable only when its bytes match the marker and it is
     * executable.
     *
     * @param directory validated installation directory
     * @return executable known to contain the marker's bytes, or null
     */
    private Path committedExecutable(Path directory) {
        Path executable = verifiedExecutable(directory);
        return executable != null && Files.isExecutable(executable) ? executable : null;
    }

    /**
     * The locked executable only when the marker is valid, the executable is
     * a regular file and its size and SHA-256 match the marker.
     *
     * @param directory validated installation directory
     * @return executable path, or null when material is not authorized
     */
    private Path verifiedExecutable(Path directory) {
        JsonObject marker = readMarker(directory);
        if (marker == null) {
            return null;
        }
        Path executable = directory.resolve(PAYLOAD).resolve(entry.executable());
        // Recheck every ancestor before reading the executable.
        trustCachePath(executable.getParent(), false);
        if (!Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try {
            BasicFileAttributes attributes = Files.readAttributes(executable,
                BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // Comparing sizes first avoids hashing a file of the wrong length. The -1 sentinel
            // never equals a real size.
            if (attributes.size() != number(marker, "executableSize")) {
                return null;
            }
            return fileSha256(executable).equals(string(marker, "executableSha256"))
                ? executable : null;
        } catch (IOException failure) {
            return null;
        }
    }

    /**
     * SHA-256 of one file.
     *
     * @param file file
     * @return hex digest
     */
    private static String fileSha256(Path file) throws IOException {
        final MessageDigest digest = ArchiveVerifier.sha256();
        InputStream in = Files.newInputStream(file);
        try {
            final byte[] buffer = new byte[65536];
            int n;
            // read returns 0 only for a zero-length buffer, so "> 0" ends the loop at end of
            // stream just as "!= -1" would.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return ArchiveVerifier.hex(digest.digest());
    }

    private static long number(JsonObject object, String name) {
        JsonValue value = object.get(name);
        if (value == null || !value.isNumber()) {
            return -1L;
        }
        try {
            // longValueExact rejects fractional or out-of-range values; those also become -1.
            return value.asNumber().longValueExact();
        } catch (RuntimeException malformed) {
            return -1L;
        }
    }

    private static String string(JsonObject object, String name) {
        JsonValue value = object.get(name);
        return value != null && value.isString() ? value.asString() : null;
    }

    /**
     * Walks the cache and removes runtime directories that are no longer
     * needed. Returns the number of directories removed. An untrusted or
     * unreadable cache path fails instead of being reported as empty.
     *
     * 1) {@code <cacheRoot>/<lockedVersion>/<currentTarget>}: prunable
     *    runtimes other than the current hash directory.
     * 2) {@code <cacheRoot>/<lockedVersion>/<otherTarget>}: left untouched.
     * 3) {@code <cacheRoot>/<otherVersion>/<target>}: every prunable runtime.
     *
     * Only semantic-version and known target directory names that contain a
     * lock file are visited; a target whose lock is held is skipped.
     *
     * @return removed directory count
     */
    public int prune() {
        int removed = 0;
        checkCancelled("runtime pruning cancelled");
        trustCachePath(cacheRoot, false);
        if (!Files.isDirectory(cacheRoot)) {
            return 0;
        }
        List<Path> versions = pruneChildren(cacheRoot);
        for (Path versionDir : versions) {
            checkCancelled("runtime pruning cancelled");
            String vname = versionDir.getFileName().toString();
            // Only semantic-version directories participate; other state under
            // the cache is left alone.
            if (!vname.matches("[0-9]+[.][0-9]+[.][0-9]+(?:[-+][A-Za-z0-9.-]+)?")
                || !Files.isDirectory(versionDir, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            boolean lockedVersion = vname.equals(table.cliVersion());
            for (Path targetDir : pruneChildren(versionDir)) {
                checkCancelled("runtime pruning cancelled");
                String tname = targetDir.getFileName().toString();
                // Same boundary for platform-target directories.
                if (!tname.matches("(?:darwin|windows)-(?:x64|arm64)"
                        + "|linux-(?:x64(?:-musl|-baseline)?|arm64(?:-musl)?)")
                    || !Files.isDirectory(targetDir, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isRegularFile(targetDir.resolve(LOCK),
                        LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                boolean currentTarget = entry != null && tname.equals(entry.target());
                // The locked version keeps other targets intact. Its current target keeps only the
                // current hash directory. Other versions lose every prunable runtime.
                if (!lockedVersion || currentTarget) {
                    removed += pruneTarget(targetDir, lockedVersion && currentTarget);
                }
            }
        }
        return removed;
    }

    /**
     * Prunes one target directory while holding its in-process and OS locks.
     * Returns 0 without touching anything when either lock is unavailable.
     * Non-temporary runtime directories are first moved aside to a unique
     * {@code .tmp-stale-} name and then deleted.
     *
     * @param targetDir validated target directory
     * @param currentTarget whether this target owns the current hash material
     * @return removed directory count
     */
    private int pruneTarget(Path targetDir, boolean currentTarget) {
        int removed = 0;
        trustCachePath(targetDir, false);
        Path lockFile = targetDir.resolve(LOCK);
        ReentrantLock jvmLock = jvmLock(lockFile);
        // A thread that already holds this gate is probably inside installLocked for the same
        // target. A reentrant tryLock would succeed and let pruning delete under that install, so
        // this case is skipped. tryLock has no timeout, so a busy target yields 0 rather than
        // waiting.
        if (!jvmLock.isHeldByCurrentThread() && jvmLock.tryLock()) {
            FileChannel channel = null;
            FileLock lock = null;
            try {
                channel = FileChannel.open(lockFile, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                lock = channel.tryLock();
                if (lock == null) {
                    return 0;
                }
                // The first 16 characters of the locked digest name the current install directory,
                // matching installDirectory(). With keep null, childName.equals(keep) is always
                // false and nothing is kept.
                String keep = currentTarget ? entry.sha256().substring(0, 16) : null;
                for (Path child : pruneChildren(targetDir)) {
                    String childName = child.getFileName().toString();
                    if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
                        || childName.equals(keep) || !isPrunableRuntime(child)) {
                        continue;
                    }
                    Path doomed = child;
                    // Staging and quarantine names are deleted in place. Any other runtime is
                    // first renamed to a fresh .tmp-stale- name, so a later install never sees it
                    // half-deleted at its install path.
                    if (!childName.startsWith(TEMP_PREFIX)) {
                        doomed = targetDir.resolve(TEMP_PREFIX + "stale-" + UUID.randomUUID());
                        // Once it leaves its install path, no install can
                        // observe a partially deleted runtime.
                        try {
                            Files.move(child, doomed, StandardCopyOption.ATOMIC_MOVE);
                        } catch (IOException failure) {
                            throw new RuntimeInstallException("cannot move runtime aside for pruning: "
                                + child, failure);
                        }
                    }
                    deleteTreeForPrune(doomed);
                    // Counted only once the tree is fully gone.
                    if (Files.notExists(doomed, LinkOption.NOFOLLOW_LINKS)) {
                        removed++;
                    }
                }
            } catch (OverlappingFileLockException locked) {
                return 0;
            } catch (IOException failure) {
                throw new RuntimeInstallException("cannot lock runtime target for pruning: "
                    + targetDir, failure);
            } finally {
                try {
                    if (lock != null) {
                        lock.release();
                    }
                } catch (IOException ignored) {
                    // closing the channel releases it as well
                }
                try {
                    if (channel != null) {
                        channel.close();
                    }
                } catch (IOException ignored) {
                    // best-effort release
                }
                jvmLock.unlock();
            }
        }
        return removed;
    }

    /**
     * Returns whether a directory is an SDK runtime cache object that pruning
     * may move or delete. Temporary names qualify only in their canonical UUID
     * form. A 16-hex runtime directory requires a marker naming this brand,
     * its parent target and version, a SHA-256 digest beginning with the
     * directory name, and the archive's executable and file fields.
     *
     * @param directory candidate child of a target directory
     * @return whether this directory may be pruned
     */
    private boolean isPrunableRuntime(Path directory) {
        String name = directory.getFileName().toString();
        // UUID.randomUUID().toString() gives lowercase 8-4-4-4-12 hex. This pattern therefore
        // matches exactly the names made by createPrivateDirectory and the quarantine moves, and
        // nothing else with a .tmp- prefix.
        if (name.matches("[.]tmp-(?:stale-)?[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}"
            + "-[0-9a-f]{4}-[0-9a-f]{12}")) {
            return true;
        }
        if (!name.matches("[0-9a-f]{16}")) {
            return false;
        }
        Path marker = directory.resolve(MARKER);
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try (InputStream in = Files.newInputStream(marker, LinkOption.NOFOLLOW_LINKS)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (out.size() + count > 16 * 1024) {
                    return false;
                }
                out.write(buffer, 0, count);
            }
            JsonValue parsed = JsonValue.parse(new String(out.toByteArray(),
                StandardCharsets.UTF_8));
            if (!parsed.isObject()) {
                return false;
            }
            JsonObject object = parsed.asObject();
            String digest = string(object, "sha256");
            // file/executable are part of installation identity, so a matching
            // 16-hex directory prefix alone is insufficient to authorize pruning.
            return number(object, "format") == 1L
                && brand.brandId().equals(string(object, "brand"))
                // the marker must also name its parent target and version.
                && directory.getParent().getFileName().toString()
                    .equals(string(object, "target"))
                && directory.getParent().getParent().getFileName().toString()
                    .equals(string(object, "cliVersion"))
                && digest != null && digest.matches("[0-9a-f]{64}")
                && digest.startsWith(name)
                && string(object, "executable") != null
                && string(object, "file") != null;
        } catch (IOException failure) {
            // An unreadable marker stops pruning instead of being treated as
            // an unknown directory.
            throw new RuntimeInstallException("cannot read runtime marker for pruning: "
                + marker, failure);
        } catch (IllegalArgumentException invalidMarker) {
            // A corrupt marker does not authorize deletion.
            return false;
        }
    }

    /**
     * Checks every component from the cache root down to {@code path} with
     * {@link TrustedCacheDirectory} before the SDK installs into or enumerates
     * it. Paths outside the cache fail.
     *
     * @param path path inside the cache
     * @param create whether missing directories may be created
     */
    private void trustCachePath(Path path, boolean create) {
        try {
            // normalize() removes "..", and Path.startsWith compares whole components. A path
            // escaping through "..", or a sibling such as managed2, fails the check.
            path = path.toAbsolutePath().normalize();
            if (!path.startsWith(cacheRoot)) {
                throw new IOException("runtime path is outside cache");
            }
            TrustedCacheDirectory.privateDirectory(cacheRoot, create);
            Path current = cacheRoot;
            // Components are checked from the root downward, so with create set each missing
            // directory is made and checked before its child.
            for (Path component : cacheRoot.relativize(path)) {
                current = current.resolve(component);
                TrustedCacheDirectory.privateDirectory(current, create);
            }
        } catch (IOException failure) {
            throw new RuntimeInstallException("runtime cache is not trusted: " + path, failure);
        }
    }

    /**
     * Removes a subtree during pruning, rechecking each directory before
     * descending into it. Failures abort pruning.
     *
     * @param root directory or file to delete
     */
    private void deleteTreeForPrune(Path root) {
        checkCancelled("runtime pruning cancelled");
        if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            // Each directory is rechecked before it is listed, so a component that no longer
            // passes the trust check aborts pruning instead of being descended.
            trustCachePath(root, false);
            for (Path child : pruneChildren(root)) {
                deleteTreeForPrune(child);
            }
        }
        checkCancelled("runtime pruning cancelled");
        try {
            // deleteIfExists on a symlink removes the link, not its target.
            Files.deleteIfExists(root);
        } catch (IOException failure) {
            throw new RuntimeInstallException("cannot remove runtime during pruning: " + root, failure);
        }
    }

    /**
     * Enumerates a managed runtime directory for pruning, checking
     * cancellation per entry.
     *
     * @param directory directory
     * @return child paths
     */
    private List<Path> pruneChildren(Path directory) {
        List<Path> result = new ArrayList<Path>();
        // Unlike children(), any enumeration failure aborts pruning.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path child : stream) {
                checkCancelled("runtime pruning cancelled");
                result.add(child);
            }
        } catch (IOException | DirectoryIteratorException failure) {
            // an incomplete inventory must not be mistaken for an empty one
            throw new RuntimeInstallException("cannot enumerate runtime directory for "
                + "pruning: " + directory, failure);
        }
        return result;
    }

    /**
     * Enumerates a directory or returns an empty list on failure.
     *
     * @param directory directory
     * @return child paths
     */
    private static List<Path> children(Path directory) {
        List<Path> result = new ArrayList<Path>();
        try {
            DirectoryStream<Path> stream = Files.newDirectoryStream(directory);
            try {
                for (Path child : stream) {
                    result.add(child);
                }
            } finally {
                stream.close();
            }
        } catch (IOException failure) {
            // Best-effort listing: an unreadable directory yields no children, and deleteTree then
            // leaves it for a later prune.
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Deletes the whole subtree bottom-up, best effort: failures are left for
     * a later prune. Used for this installer's staging and quarantine
     * directories. Symbolic links are deleted, not followed.
     *
     * @param root root path
     */
    private static void deleteTree(Path root) {
        // Uses NOFOLLOW_LINKS so a dangling symlink still counts as existing and gets removed.
        if (root == null || !Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // NOFOLLOW_LINKS keeps a symlink to a directory from being descended; the link itself is
        // deleted below.
        if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            for (Path child : children(root)) {
                deleteTree(child);
            }
        }
        try {
            Files.deleteIfExists(root);
        } catch (IOException ignored) {
            // leave it for a later prune
        }
    }

    private void checkCancelled(String message) {
        if (cancellation != null && cancellation.cancelled()) {
            // Checked between bounded steps, so cancellation takes effect at the next loop pass or
            // directory entry.
            throw new InstallCancelledException(message);
        }
    }

    private void emit(String type, String detail) {
        if (diagnostics == null) {
            return;
        }
        // Throwable is caught so that a failing diagnostics sink never aborts an install or prune.
        try {
            diagnostics.emit(type, detail);
        } catch (Throwable ignored) {
            // diagnostics are observational only
        }
    }

    /**
     * Receiver for installer lifecycle diagnostics.
     */
    public interface Diagnostics {

        /**
         * Receives one lifecycle event.
         *
         * @param type event type
         * @param detail detail text
         */
        void emit(String type, String detail);
    }
}
