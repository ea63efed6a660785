/*
 * Restores one session from an external session store into a private temporary configuration
 * directory that the CLI is then pointed at. `load` chooses the session: an explicit resume id,
 * or, for continue, the unique newest timestamped main session. It validates every returned key
 * and entry, then gathers that session's subagent transcripts. `materialize` builds the private
 * directory and points the brand's config-dir environment variable at it: it symlinks the shared
 * resource directories, copies shared files as snapshots with a SHA-256 baseline, and writes the
 * transcripts. `close` copies back any snapshot that changed, but only while its source still
 * matches the baseline, and then deletes the directory; on a conflict it keeps the directory
 * instead. The `materialized`, `retentionOnly` and `deletionOnly` flags let repeated closes,
 * including the shutdown hook, perform only the step that is still pending.
 */
package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.InvalidOptionsException;
import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.AlnevioException;
import com.alnevio.sdk.SessionOptions;
import com.alnevio.sdk.internal.brand.BrandProfile;
import com.alnevio.sdk.internal.runtime.PrivateDirectoryLease;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.session.ListableSessionStore;
import com.alnevio.sdk.session.SessionKey;
import com.alnevio.sdk.session.SessionSnapshot;
import com.alnevio.sdk.session.SessionStore;
import com.alnevio.sdk.session.SessionStoreEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * Materializes one externally owned transcript into an isolated working CLI configuration.
 */
final class SessionStoreRestore implements AutoCloseable {
    /**
     * The chosen target id; it names every transcript file written, including the directory that
     * holds subagent transcripts.
     */
    private final String sessionId;
    /**
     * Insertion-ordered, with the main key first and then any subagent keys of the same session.
     */
    private final Map<SessionKey, List<SessionStoreEntry>> transcripts;
    /**
     * Null before `materialize` and again once `close` has finished, which makes further closes
     * no-ops.
     */
    private Path root;
    private PrivateDirectoryLease directoryLease;
    private Thread shutdownHook;
    private boolean materialized;
    /**
     * Set when persisting failed; later closes only retain the directory and never retry
     * persisting.
     */
    private boolean retentionOnly;
    /**
     * Set once shared files were persisted, so a retried close skips straight to deleting the
     * directory.
     */
    private boolean deletionOnly;
    /**
     * Keyed by the private copy's path; the first staging of a path wins and later attempts are
     * ignored.
     */
    private final Map<Path, SharedFile> sharedFiles = new LinkedHashMap<>();

    /** A shared configuration file and its fingerprint at the time it was staged. */
    private static final class SharedFile {
        final Path source;
        /**
         * Null when the source did not exist at staging time.
         */
        final byte[] baseline;

        SharedFile(Path source) throws IOException {
            this.source = source;
            this.baseline = fingerprint(source);
        }
    }

    private SessionStoreRestore(String sessionId,
                                Map<SessionKey, List<SessionStoreEntry>> transcripts) {
        this.sessionId = sessionId;
        this.transcripts = transcripts;
    }

    /**
     * Returns null unless an external store is configured and either resume or continue is
     * requested. A non-positive option timeout falls back to the dispatcher default. For continue,
     * a later, strictly newer session clears an earlier tie: A and B both at time t set the tie
     * flag, then C at t+1 resets it and C is chosen.
     */
    static SessionStoreRestore load(SessionOptions options) throws Exception {
        if (!options.sessionStorage().externalStore().isPresent()
                || !options.resumeSessionId().isPresent() && !options.continueSession()) {
            return null;
        }
        if (options.resumeSessionId().isPresent() && options.continueSession()) {
            throw new InvalidOptionsException("SessionStore resume and continue are mutually "
                    + "exclusive");
        }
        SessionStore store = options.sessionStorage().externalStore().get();
        String project = SessionKey.projectKeyFor(options.workingDirectory().orElse(null));
        long timeout = options.controlRequestTimeoutMs() > 0
                ? options.controlRequestTimeoutMs()
                : ControlDispatcher.DEFAULT_CONTROL_REQUEST_TIMEOUT_MS;
        Map<SessionKey, List<SessionStoreEntry>> selected = new LinkedHashMap<>();
        // A store that cannot list yields no keys, so a resume by id loads only the main
        // transcript and no subagents.
        List<SessionKey> keys = store instanceof ListableSessionStore
                ? await(((ListableSessionStore) store).listSessions(project), timeout)
                : Collections.<SessionKey>emptyList();
        if (keys == null) throw new ProtocolException("SessionStore.listSessions returned null");
        String target = options.resumeSessionId().orElse(null);
        if (target == null) {
            if (!(store instanceof ListableSessionStore)) {
                throw new InvalidOptionsException("SessionStore continue requires "
                        + "ListableSessionStore; use an explicit session id");
            }
            Instant newest = null;
            boolean tie = false;
            // Deduplicating keeps a key listed twice from matching its own timestamp and being
            // counted as a tie.
            for (SessionKey key : new LinkedHashSet<>(keys)) {
                validateKey(key, project);
                // Subagent keys never compete for the latest session.
                if (!key.subpath().isEmpty()) continue;
                List<SessionStoreEntry> candidate = loadEntries(store, key, timeout);
                Instant timestamp = newestTimestamp(candidate);
                // A single main session without a parseable timestamp aborts continue entirely
                // rather than being skipped.
                if (timestamp == null) {
                    throw new InvalidOptionsException("SessionStore continue requires timestamped "
                            + "sessions; use an explicit session id");
                }
                if (newest == null || timestamp.isAfter(newest)) {
                    selected.clear();
                    selected.put(key, candidate);
                    newest = timestamp;
                    target = key.sessionId();
                    tie = false;
                } else if (timestamp.equals(newest)) {
                    tie = true;
                }
            }
            // `target` stays null when the listing had no main-session keys.
            if (target == null || tie) {
                throw new InvalidOptionsException("SessionStore continue has no unique latest "
                        + "session; use an explicit session id");
            }
        }
        TranscriptPaths.requireSessionId(target);
        SessionKey mainKey = SessionKey.of(project, target);
        // Reuses the entries loaded while choosing the session instead of loading them a second
        // time.
        List<SessionStoreEntry> main = selected.containsKey(mainKey)
                ? selected.get(mainKey) : loadEntries(store, mainKey, timeout);
        // Clearing and re-inserting makes the main transcript the first entry, ahead of the
        // subagents added below.
        selected.clear();
        selected.put(mainKey, main);
        for (SessionKey key : new LinkedHashSet<>(keys)) {
            // Enumerated subagents participate only for the session chosen above.
            validateKey(key, project);
            if (target.equals(key.sessionId()) && !key.subpath().isEmpty()) {
                selected.put(key, loadEntries(store, key, timeout));
            }
        }
        return new SessionStoreRestore(target, selected);
    }

    /**
     * Rejects null keys and keys from another project, and checks the id and any subpath against
     * the transcript path rules.
     */
    private static void validateKey(SessionKey key, String project) {
        if (key == null || !project.equals(key.projectKey())) {
            throw new ProtocolException("SessionStore returned a foreign key");
        }
        TranscriptPaths.requireSessionId(key.sessionId());
        if (!key.subpath().isEmpty()) TranscriptPaths.requireSubpath(key.subpath());
    }

    /**
     * Waits for the store with the same timeout as listing. A missing or empty snapshot is treated
     * as an options error, while a null `Optional` is a protocol error. A single unusable line
     * aborts the whole transcript.
     */
    private static List<SessionStoreEntry> loadEntries(SessionStore store, SessionKey key,
            long timeout) throws Exception {
        Optional<SessionSnapshot> loaded = await(store.load(key), timeout);
        if (loaded == null) throw new ProtocolException("SessionStore.load returned null");
        if (!loaded.isPresent() || loaded.get().entries().isEmpty()) {
            throw new InvalidOptionsException(
                    "requested SessionStore transcript is absent or empty");
        }
        List<SessionStoreEntry> usable = new ArrayList<>();
        for (SessionStoreEntry entry : loaded.get().entries()) {
            decodeStored(entry.rawJson(), usable);
        }
        if (usable.isEmpty()) throw new ProtocolException("SessionStore transcript has no usable "
                + "entries");
        return usable;
    }

    /**
     * Accepts only a JSON object with a non-empty string `type`; the original line text is kept,
     * not a re-serialized form.
     */
    private static void decodeStored(String line, List<SessionStoreEntry> output) {
        JsonValue decoded;
        try {
            decoded = JsonValue.parse(line);
        } catch (RuntimeException invalidJson) {
            throw new ProtocolException("SessionStore transcript is invalid JSON");
        }
        if (!decoded.isObject()) {
            throw new ProtocolException("SessionStore transcript entry must be an object");
        }
        JsonValue type = decoded.asObject().get("type");
        // Materialize only the bare CLI JSONL; SDK mirror wrappers are rejected.
        if (type == null || !type.isString() || type.asString().isEmpty()
                || "transcript_mirror".equals(type.asString())) {
            throw new ProtocolException("SessionStore requires a bare transcript entry with a "
                    + "type");
        }
        output.add(SessionStoreEntry.of(line));
    }

    /**
     * Returns the latest parseable instant, in `Instant.parse` format such as a UTC time ending in
     * `Z`; it returns null when no entry has one.
     */
    private static Instant newestTimestamp(List<SessionStoreEntry> entries) {
        Instant newest = null;
        for (SessionStoreEntry entry : entries) {
            if (!entry.timestamp().isPresent()) continue;
            try {
                Instant parsed = Instant.parse(entry.timestamp().get());
                if (newest == null || parsed.isAfter(newest)) newest = parsed;
            } catch (DateTimeParseException ignored) {
                // Malformed timestamps are skipped.
            }
        }
        return newest;
    }

    /**
     * `bridge.get` throws `TimeoutException` once the timeout elapses and wraps a stage failure in
     * `ExecutionException`.
     */
    private static <T> T await(CompletionStage<T> stage, long timeout) throws Exception {
        if (stage == null) throw new ProtocolException("SessionStore returned a null stage");
        // Bridge through whenComplete rather than toCompletableFuture(), which a user-supplied
        // stage need not support.
        CompletableFuture<T> bridge = new CompletableFuture<>();
        stage.whenComplete((value, error) -> {
            if (error != null) bridge.completeExceptionally(error);
            else bridge.complete(value);
        });
        return bridge.get(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Always resumes by the chosen id, even if the caller asked to continue, so the CLI opens
     * exactly the materialized session.
     */
    SessionOptions launchOptions(SessionOptions options) {
        return options.toBuilder().continueSession(false).resume(sessionId).build();
    }

    /**
     * Resolves the source configuration directory in this order: the config-dir variable;
     * otherwise the CLI home variable or its fallback variable plus the directory name; otherwise
     * home plus the name. For example, with neither variable set, `HOME=/home/u` and name `.x`,
     * the source is `/home/u/.x`. A relative result is resolved against the canonical working
     * directory.
     */
    synchronized void materialize(SessionOptions options, BrandProfile brand, Path userHome,
                                  Map<String, String> environment) throws IOException {
        boolean cn = "cn".equals(brand.brandId());
        String prefix = cn ? "QODERCN_" : "ALNEVIO_";
        String envName = prefix + "CONFIG_DIR";
        String cliHome = environment.get(prefix + "CLI_HOME");
        if (cliHome == null) cliHome = environment.get("GEMINI_CLI_HOME");
        // The configuration-directory name override must be a safe single path segment.
        String configName = configDirectoryName(
                environment.get(prefix + "CONFIG_DIR_NAME"), brand.configDirectoryName());
        String configPath = environment.get(envName);
        // OS names containing "win" read `USERPROFILE`, all others read `HOME`; an empty or
        // missing value falls back to the `userHome` argument.
        String homeEnv = environment.get(
                System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win")
                ? "USERPROFILE" : "HOME");
        Path home = homeEnv == null || homeEnv.isEmpty() ? userHome : Paths.get(homeEnv);
        Path source = configPath != null && !configPath.isEmpty() ? Paths.get(configPath)
                : (cliHome != null && !cliHome.isEmpty() ? Paths.get(cliHome) : home)
                        .resolve(configName);
        if (!source.isAbsolute()) {
            source = TranscriptPaths.canonicalCwd(options.workingDirectory().orElse(null))
                    .resolve(source);
        }
        source = source.toAbsolutePath().normalize();
        // Once the lease exists, `root` is set, so a failure anywhere below still leaves `close`
        // able to dispose of the directory.
        directoryLease = PrivateDirectoryLease.create(null, "alnevio-session-store-");
        root = directoryLease.directory();
        // Clean up the private root at JVM shutdown if it was not closed earlier.
        shutdownHook = new Thread(() -> {
            try {
                close();
            } catch (IOException ignored) {
                // Best-effort cleanup during shutdown.
            }
        }, "alnevio-session-store-cleanup");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        String bucket = TranscriptPaths.projectBucket(options.workingDirectory().orElse(null));
        // Mirrors each top-level entry of an existing source: directories are linked and files are
        // staged as snapshots. A source that is absent or not a directory contributes nothing
        // here.
        if (Files.isDirectory(source)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(source)) {
                for (Path child : children) {
                    if ("projects".equals(child.getFileName().toString())) continue;
                    // The SDK lease marker is not shared into the private directory.
                    if (".alnevio-sdk-lease".equalsIgnoreCase(child.getFileName().toString())) {
                        continue;
                    }
                    if (Files.isDirectory(child)) {
                        linkDirectory(root.resolve(child.getFileName()),
                                child.toAbsolutePath());
                    } else {
                        stageSharedFile(child.toAbsolutePath(),
                                root.resolve(child.getFileName()));
                    }
                }
            }
        }
        // The project bucket is a real private directory, so transcripts are never written into
        // the shared source tree.
        Path projectDir = root.resolve("projects").resolve(bucket);
        privateDirectories(projectDir);
        for (String resourceDir : java.util.Arrays.asList(".auth", "commands", "skills", "agents",
                "policies", "plugins", "plans", "tmp", "memory")) {
            // Skipped when the scan above already linked this name; otherwise the source directory
            // is created if needed, so the CLI's writes land in the shared location.
            linkSharedDirectory(source.resolve(resourceDir), root.resolve(resourceDir));
        }
        // These files are copied as snapshots and written back to the source on close.
        for (String resourceFile : java.util.Arrays.asList("settings.json", "oauth_creds.json",
                "mcp-oauth-tokens.json", "memory.md", "keybindings.json", "installation_id",
                "google_accounts.json", ".keychain-salt",
                cn ? "alnevio-cli-cn-credentials.json" : "alnevio-cli-credentials.json")) {
            // Names already staged by the scan above are not staged again, and absent sources are
            // recorded with no copy.
            stageSharedFile(source.resolve(resourceFile), root.resolve(resourceFile));
        }
        linkSharedDirectory(source.resolve("projects").resolve(bucket).resolve("memory"),
                projectDir.resolve("memory"));
        for (Map.Entry<SessionKey, List<SessionStoreEntry>> stored : transcripts.entrySet()) {
            SessionKey key = stored.getKey();
            // The main transcript becomes `<bucket>/<id>.jsonl`, and a subagent becomes
            // `<bucket>/<id>/<subpath>.jsonl`.
            Path destination = key.subpath().isEmpty()
                    ? projectDir.resolve(sessionId + ".jsonl")
                    : projectDir.resolve(sessionId)
                            .resolve(key.subpath() + ".jsonl");
            // Refuses symlinked or non-directory path components, so a subpath cannot lead a
            // transcript into a linked shared directory.
            privateDirectories(destination.getParent());
            StringBuilder content = new StringBuilder();
            JsonObject metadata = null;
            for (SessionStoreEntry entry : stored.getValue()) {
                // Only subagent transcripts carry `agent_metadata`; it is kept out of the JSONL,
                // and the last such entry wins.
                if (!key.subpath().isEmpty()
                        && "agent_metadata".equals(entry.type().orElse(null))) {
                    metadata = JsonValue.parse(entry.rawJson()).asObject();
                    continue;
                }
                // Each entry is re-serialized on its own line, producing one JSON object per line.
                content.append(JsonValue.parse(entry.rawJson()).toJson()).append('\n');
            }
            // `writePrivate` creates the file exclusively, so an already existing destination
            // makes this fail.
            if (content.length() > 0) writePrivate(destination, content.toString());
            if (metadata != null) {
                JsonObject.Builder cleanMetadata = JsonObject.builder();
                for (Map.Entry<String, JsonValue> member : metadata.members().entrySet()) {
                    if (!"type".equals(member.getKey())) {
                        cleanMetadata.put(member.getKey(), member.getValue());
                    }
                }
                // Cuts the 6-character ".jsonl" suffix, so "a1.jsonl" becomes "a1.meta.json"; the
                // `type` member is dropped from the metadata.
                String file = destination.getFileName().toString();
                writePrivate(destination.resolveSibling(file.substring(0, file.length() - 6)
                        + ".meta.json"), cleanMetadata.build().toJson());
            }
        }
        // Removes every case variant of the variable first, so a differently cased duplicate
        // cannot shadow the new value.
        environment.keySet().removeIf(envName::equalsIgnoreCase);
        environment.put(envName, root.toString());
        // Set last, so a failed `materialize` never persists half-staged shared files on close.
        materialized = true;
    }

    /**
     * Returns the NFC form with its case kept. It rejects names over 64 code points, names with a
     * leading or trailing space or a trailing dot, and names with characters outside letters,
     * digits, marks, dot, underscore, space and hyphen. It also rejects reserved device names with
     * any extension (case-insensitive) and well-known tool directories. For example, "CON.txt" and
     * ".git" fail, while "my config" passes.
     */
    private static String configDirectoryName(String override, String branded) {
        if (override == null || override.isEmpty()) return branded;
        String value = java.text.Normalizer.normalize(override, java.text.Normalizer.Form.NFC);
        String portable = value.toLowerCase(java.util.Locale.ROOT);
        if (value.codePointCount(0, value.length()) > 64 || value.startsWith(" ")
                || value.endsWith(" ") || value.endsWith(".")
                || !value.matches("[\\p{L}\\p{N}\\p{M}._ -]+")
                || portable.matches("(?:con|prn|aux|nul|com[1-9]|lpt[1-9])(?:\\..*)?")
                || java.util.Arrays.asList(".git", ".svn", ".hg", ".vscode", ".idea", ".husky",
                        ".github", "node_modules", "bower_components").contains(portable)) {
            throw new InvalidOptionsException("invalid CLI config directory name");
        }
        return value;
    }

    /**
     * An absent source is still recorded with a null baseline. If the CLI later creates the
     * private file and the source is still absent, `persistSharedFiles` sees baseline equal to
     * target and copies the new file out.
     */
    private void stageSharedFile(Path source, Path link) throws IOException {
        if (sharedFiles.containsKey(link)) return;
        SharedFile snapshot = new SharedFile(source);
        if (snapshot.baseline != null) {
            directoryLease.copyCredentialSnapshot(source, link);
        }
        sharedFiles.put(link, snapshot);
    }

    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(
            java.util.Locale.ROOT).startsWith("windows");

    /**
     * For each snapshot it compares three hashes. It skips when the private copy is unchanged or
     * already equals the source. It throws a conflict when the source moved away from the
     * baseline. Otherwise it deletes the source if the copy was deleted, or replaces the source
     * through a temporary file in the same directory.
     */
    private void persistSharedFiles() throws IOException {
        for (Map.Entry<Path, SharedFile> entry : sharedFiles.entrySet()) {
            Path linked = entry.getKey();
            SharedFile sharedFile = entry.getValue();
            // A private entry that became a symlink or a non-regular file is never copied out.
            if (Files.isSymbolicLink(linked) || Files.exists(linked, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isRegularFile(linked, LinkOption.NOFOLLOW_LINKS)) {
                throw configConflict();
            }
            byte[] current = fingerprint(linked);
            if (java.util.Arrays.equals(current, sharedFile.baseline)) continue;
            byte[] target = fingerprint(sharedFile.source);
            if (java.util.Arrays.equals(current, target)) continue;
            // Never overwrite a shared file that changed since it was staged.
            if (!java.util.Arrays.equals(sharedFile.baseline, target)) {
                throw configConflict();
            }
            if (current == null) {
                // The private copy was deleted, so propagate the deletion.
                Files.deleteIfExists(sharedFile.source);
                continue;
            }
            // The temporary file sits next to the source, so the rename stays on one file system
            // and can be atomic.
            Path temporary = Files.createTempFile(sharedFile.source.getParent(),
                    ".sdk-config-", ".tmp");
            try {
                privatePermissions(temporary, false);
                // `Files.copy` follows links when reading, so the bytes come from the private
                // regular file checked above.
                Files.copy(linked, temporary, StandardCopyOption.REPLACE_EXISTING);
                // Reassert private permissions after copying, before the rename.
                privatePermissions(temporary, false);
                try {
                    Files.move(temporary, sharedFile.source, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(temporary, sharedFile.source, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move this is a no-op; after a failure it removes the partial
                // temporary file.
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Names the root so the retained transcripts can be found after a conflict.
     */
    private IOException configConflict() {
        return new IOException("shared configuration changed; private transcripts retained at "
                + root);
    }

    /**
     * Returns null only when nothing exists at the path, even a dangling link, and `Arrays.equals`
     * treats two nulls as equal. Reading follows links, so a dangling link throws instead.
     */
    private static byte[] fingerprint(Path file) throws IOException {
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            try (java.io.InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, read);
                }
            }
            return digest.digest();
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Does nothing when the link path already exists. A newly created source directory gets
     * owner-only permissions, while an existing one keeps its own.
     */
    private static void linkSharedDirectory(Path source, Path link) throws IOException {
        if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) return;
        boolean existed = Files.exists(source);
        Files.createDirectories(source);
        if (!existed) privatePermissions(source, true);
        linkDirectory(link, source);
    }

    private static void linkDirectory(Path link, Path target) throws IOException {
        try {
            Files.createSymbolicLink(link, target);
        } catch (FileSystemException e) {
            // On Windows a plain FileSystemException usually means the link privilege is missing.
            rethrowLinkFailure(e, WINDOWS);
        }
    }

    /**
     * Only the exact `FileSystemException` class on Windows is turned into a start failure;
     * subclasses, and every error on other systems, are rethrown unchanged.
     */
    static void rethrowLinkFailure(FileSystemException error, boolean windows)
            throws IOException {
        if (!windows || error.getClass() != FileSystemException.class) {
            throw error;
        }
        throw new AlnevioException("CLI_START_FAILED", "Windows refused to create a directory "
                + "symbolic link (" + String.valueOf(error.getReason()).trim()
                + "). Restoring from an external SessionStore links the CLI configuration into a "
                + "private directory, which requires SeCreateSymbolicLinkPrivilege: standard "
                + "accounts lack it by default, and Developer Mode only lets Java 13 or later "
                + "create links without it.", false, error);
    }

    /**
     * `directory` must lie under `root`. Each missing component is created with owner-only
     * permissions, and an existing symlink or file on the way is rejected.
     */
    private void privateDirectories(Path directory) throws IOException {
        Path current = root;
        for (Path part : root.relativize(directory)) {
            current = current.resolve(part);
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(current);
                privatePermissions(current, true);
            } else if (Files.isSymbolicLink(current)
                    || !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("transcript destination collides with a shared resource");
            }
        }
    }

    /**
     * Permissions are restricted before any content is written, so the data never sits under the
     * default permissions.
     */
    private static void writePrivate(Path file, String content) throws IOException {
        Files.createFile(file);
        privatePermissions(file, false);
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * On POSIX file systems the path gets mode 700 or 600. Otherwise the whole ACL is replaced by
     * a single owner-allow-all entry. If neither view exists, the call fails.
     */
    private static void privatePermissions(Path path, boolean directory) throws IOException {
        if (Files.getFileAttributeView(path, PosixFileAttributeView.class) != null) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(
                    directory ? "rwx------" : "rw-------"));
            return;
        }
        AclFileAttributeView acl = Files.getFileAttributeView(path, AclFileAttributeView.class);
        if (acl == null) throw new IOException("private transcript permissions are unavailable");
        acl.setAcl(Collections.singletonList(AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW).setPrincipal(Files.getOwner(path))
                .setPermissions(EnumSet.allOf(AclEntryPermission.class)).build()));
    }

    @Override
    public synchronized void close() throws IOException {
        // Returns early after a completed close, or when `materialize` never created a lease.
        if (root == null) return;
        try {
            if (retentionOnly) {
                directoryLease.retainTranscripts();
                root = null;
                return;
            }
            try {
                // Shared files are persisted only after a complete `materialize` and at most once.
                if (materialized && !deletionOnly) persistSharedFiles();
            } catch (IOException | RuntimeException failure) {
                // Keep the private directory so the transcripts survive; later closes only
                // retain it.
                retentionOnly = true;
                // Cleared so a later close cannot attempt the write-back again.
                sharedFiles.clear();
                try {
                    directoryLease.retainTranscripts();
                } catch (IOException | RuntimeException cleanupFailure) {
                    IOException incomplete = new IOException("private restore cleanup incomplete; "
                            + "marked directory retained at " + root);
                    incomplete.addSuppressed(failure);
                    incomplete.addSuppressed(cleanupFailure);
                    throw incomplete;
                }
                root = null;
                if (failure instanceof IOException) throw (IOException) failure;
                throw new IOException("private restore configuration could not be persisted",
                        failure);
            }
            // Shared files are persisted; a retried close only deletes the private directory.
            deletionOnly = true;
            sharedFiles.clear();
            try {
                // If deletion throws, `root` stays set, so the next close retries only the
                // deletion.
                directoryLease.deleteRetryable();
            } catch (IOException | RuntimeException cleanupFailure) {
                IOException incomplete = new IOException("private restore cleanup incomplete; "
                        + "marked directory retained; original path " + root, cleanupFailure);
                throw incomplete;
            }
            root = null;
        } finally {
            // The hook is removed only once cleanup has finished; while the directory is still
            // pending, the hook stays registered to retry at shutdown.
            if (root == null && shutdownHook != null) {
                try {
                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                } catch (IllegalStateException ignored) {
                    // The JVM is already shutting down, so the hook is already being handled.
                }
                shutdownHook = null;
            }
        }
    }
}
