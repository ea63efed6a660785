/*
 * Creates and later removes an owner-only scratch directory for credential files, guarded by a
 * locked marker file whose bytes record the directory's kind. `create` checks that every ancestor
 * of the parent cannot be replaced by another user, makes the directory, registers it as live in a
 * static set and in System properties, and opens descriptor-relative handles when the platform
 * offers `SecureDirectoryStream`. It then writes and locks the marker and sweeps sibling
 * directories that no live lease still holds. Credential writes pass through `credentialTarget`;
 * `delete`, `deleteRetryable` and `retainTranscripts` all run `finish`, which erases the contents
 * and removes the marker before the directory. Instance state is guarded by the lease's monitor,
 * and registration state is static and JVM-wide.
 */
package com.alnevio.sdk.internal.runtime;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Owns one private directory and all credential-addressable files below it. */
public final class PrivateDirectoryLease {
    /**
     * Name of the top-level file that holds the kind bytes and carries the OS lock;
     * `credentialTarget` refuses it in any letter case, and erasure skips it only at the top
     * level.
     */
    public static final String MARKER = ".alnevio-sdk-lease";
    /**
     * Marker bytes for directories made with the "alnevio-auth-" prefix; written by `create` and
     * compared byte for byte by `markerMatches` before a sweep erases anything.
     */
    private static final byte[] AUTH = bytes("alnevio-sdk-private-v1:auth\n");
    /**
     * Marker bytes for directories made with the "alnevio-session-store-" prefix.
     */
    private static final byte[] RESTORE = bytes("alnevio-sdk-private-v1:restore\n");
    /**
     * Written in place of the kind marker when transcripts are kept. Sweeps accept it only under
     * the session-store prefix, erase everything but transcripts, and remove the root only once
     * the marker alone remains.
     */
    private static final byte[] RECOVERY = bytes("alnevio-sdk-private-v1:transcript-recovery\n");
    private static final String UNTRUSTED_PARENT = "private directory parent permits untrusted replacement";
    /**
     * Canonical roots of leases that are live in this classloader. `registered` also consults
     * System properties, which other classloaders in the same JVM can see. The set is concurrent
     * because it is static and is read by sweeps while other threads create or release leases.
     */
    private static final Set<Path> ACTIVE = java.util.Collections
            .newSetFromMap(new ConcurrentHashMap<Path, Boolean>());
    /**
     * Permissions that another principal must not hold on the parent directory itself, because
     * they would let it add, remove or re-permission entries beside the lease.
     */
    private static final Set<AclEntryPermission> MUTATING = EnumSet.of(
            AclEntryPermission.WRITE_DATA,
            AclEntryPermission.APPEND_DATA,
            AclEntryPermission.DELETE_CHILD,
            AclEntryPermission.DELETE,
            AclEntryPermission.WRITE_ACL,
            AclEntryPermission.WRITE_OWNER);
    /**
     * Narrower set checked on ancestors above the parent. Adding entries there is tolerated;
     * deleting, renaming away, or changing the ACL or owner is not.
     */
    private static final Set<AclEntryPermission> REPLACING = EnumSet.of(
            AclEntryPermission.DELETE_CHILD,
            AclEntryPermission.DELETE,
            AclEntryPermission.WRITE_ACL,
            AclEntryPermission.WRITE_OWNER);
    private final Path root;
    private final byte[] kind;
    private final UserPrincipal owner;
    private final UserPrincipal parentOwner;
    /**
     * With `rootCreated`, this records the identity captured at creation. `verifyPathIdentity`
     * compares the file key when there is one and falls back to the creation time otherwise.
     */
    private final Object rootKey;
    private final FileTime rootCreated;
    private final FileChannel channel;
    private final FileLock lock;
    /**
     * Null when descriptor-relative streams are unavailable or an ancestor denied access; a null
     * handle selects the pathname cleanup route everywhere.
     */
    private final DirectoryHandle handle;
    /**
     * System-property name counted by `registerIdentity` for this directory's file key, or null
     * when the filesystem reports no key.
     */
    private final String identityRegistration;
    /**
     * Present only for POSIX leases that have no handle. On those leases `writeCredentialFile`
     * delegates to it, and `finish` asks it to erase what it wrote.
     */
    private final PrivateFileScrubber scrubber;
    /**
     * True once a credential has been written by pathname and not yet erased by directory cleanup.
     * `finish` uses it to decide whether a failed cleanup is retried and whether the caller is
     * told that secrets may remain.
     */
    private boolean unerasedCredentials;

    /**
     * Once set, later writes are refused and `finish` and `release` return at once.
     */
    private boolean released;

    /**
     * Tells callers of cleanup whether secret bytes may still be on disk, and whether the failure
     * began in the scrubber's erase step.
     */
    public static final class CleanupException extends IOException {
        private static final long serialVersionUID = 1L;
        private final boolean credentialsMayRemain;
        private final boolean originalErasureFailed;

        /**
         * Shorthand for the case where the scrubber's erasure did not fail.
         */
        CleanupException(
                final String message,
                final boolean credentialsMayRemain,
                final Throwable cause) {
            this(message, credentialsMayRemain, cause, false);
        }

        CleanupException(
                final String message,
                final boolean credentialsMayRemain,
                final Throwable cause,
                final boolean originalErasureFailed) {
            super(message, cause);
            this.credentialsMayRemain = credentialsMayRemain;
            this.originalErasureFailed = originalErasureFailed;
        }

        public boolean credentialsMayRemain() {
            return credentialsMayRemain;
        }

        boolean originalErasureFailed() {
            return originalErasureFailed;
        }
    }

    /**
     * Identity fields are copied from the attributes read right after the directory was made, so
     * later pathname checks compare against that first directory.
     */
    private PrivateDirectoryLease(
            final Path root,
            final byte[] kind,
            final UserPrincipal owner,
            final UserPrincipal parentOwner,
            final BasicFileAttributes created,
            final FileChannel channel,
            final FileLock lock,
            final DirectoryHandle handle,
            final String identityRegistration) {
        this.root = root;
        this.kind = kind;
        this.owner = owner;
        this.parentOwner = parentOwner;
        this.rootKey = created.fileKey();
        this.rootCreated = created.creationTime();
        this.channel = channel;
        this.lock = lock;
        this.handle = handle;
        this.identityRegistration = identityRegistration;
        // The scrubber is chosen only when there is no descriptor handle on a POSIX filesystem;
        // with a handle, descriptor-relative erasure covers credential files instead.
        this.scrubber = handle == null && root.getFileSystem()
                .supportedFileAttributeViews().contains("posix")
                ? new PrivateFileScrubber() : null;
    }

    public Path directory() {
        return root;
    }

    /**
     * The target is validated first. The bytes then go either to the scrubber, which owns their
     * later erasure, or to a pathname write that leaves erasure to directory cleanup.
     */
    public synchronized void writeCredentialFile(
            final Path file, final byte[] content) throws IOException {
        final Path target = credentialTarget(file);
        if (scrubber != null) {
            scrubber.writeNew(target, content);
            return;
        }
        // Set before writing, so a write that fails partway still makes `finish` treat credentials
        // as possibly present.
        unerasedCredentials = true;
        writePrivateFile(target, output -> write(output, ByteBuffer.wrap(content)));
    }

    /**
     * Streams the source into a new private file in 8 KiB chunks. This route never uses the
     * scrubber, so it always marks credentials as unerased.
     */
    public synchronized void copyCredentialSnapshot(
            final Path source, final Path file) throws IOException {
        final Path target = credentialTarget(file);
        unerasedCredentials = true;
        writePrivateFile(target, output -> {
            // The buffer is zeroed in `finally` so that plaintext chunks do not stay in the heap,
            // even when a read or write throws.
            final byte[] copyBuffer = new byte[8192];
            try (InputStream input = Files.newInputStream(source)) {
                for (int read; (read = input.read(copyBuffer)) != -1;) {
                    write(output, ByteBuffer.wrap(copyBuffer, 0, read));
                }
            } finally {
                Arrays.fill(copyBuffer, (byte) 0);
            }
        });
    }

    /**
     * Lets `SecretMaterializer` create the file, then opens it without following links, truncates
     * it, writes through the caller's writer, and finally re-applies private permissions to the
     * finished file.
     */
    private static void writePrivateFile(
            final Path target,
            final ContentWriter writer) throws IOException {
        SecretMaterializer.createPrivateFile(target);
        try (FileChannel output = FileChannel.open(
                target, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING,
                LinkOption.NOFOLLOW_LINKS)) {
            writer.writeTo(output);
        }
        SecretMaterializer.securePrivatePermissions(target, false);
    }

    @FunctionalInterface
    private interface ContentWriter {
        void writeTo(FileChannel output) throws IOException;
    }

    /**
     * Loops because a single `FileChannel.write` may consume only part of the buffer.
     */
    private static void write(
            final FileChannel output, final ByteBuffer content) throws IOException {
        while (content.hasRemaining()) {
            output.write(content);
        }
    }

    /**
     * Example: with root /tmp/alnevio-auth-1, the path /tmp/alnevio-auth-1/a/../token normalizes
     * to a direct child and is accepted. The path /tmp/alnevio-auth-1/sub/token has another parent
     * and is refused. Root is a real path while the target is only normalized, so a file named
     * through a symlinked alias of the root is refused.
     */
    private Path credentialTarget(final Path file) throws IOException {
        if (released) {
            throw new IOException("private directory lease is already released");
        }
        final Path target = file.toAbsolutePath().normalize();
        if (!root.equals(target.getParent())
                || MARKER.equalsIgnoreCase(target.getFileName().toString())) {
            throw new IOException("credential file must be a non-marker child of its private directory");
        }
        // The ancestor chain is checked again on every write, so a parent that became replaceable
        // after `create` blocks further credential writes.
        if (!pathCleanupTrusted(root.getParent(), parentOwner)) {
            throw new IOException("private directory parent changed; credential write refused");
        }
        return target;
    }

    /**
     * Erases only files the scrubber wrote; files written by pathname are erased by the directory
     * cleanup in `finish`.
     */
    private void eraseOriginalCredentials() throws IOException {
        if (scrubber != null) {
            scrubber.erase();
        }
    }

    public static PrivateDirectoryLease create(
            final Path parent, final String prefix) throws IOException {
        // Production entry point; it lists directories with `Files.newDirectoryStream`, which
        // yields a secure stream only where the platform supports one.
        return create(parent, prefix, Files::newDirectoryStream);
    }

    static PrivateDirectoryLease create(
            final Path parent,
            final String prefix,
            final DirectoryOpener opener) throws IOException {
        // Only the two known prefixes are accepted, and each maps to its own marker bytes. Any
        // other prefix, including null, throws before anything is created.
        final byte[] marker = "alnevio-auth-".equals(prefix) ? AUTH
                : "alnevio-session-store-".equals(prefix) ? RESTORE : null;
        if (marker == null) {
            throw new IllegalArgumentException("unsupported private directory kind");
        }
        // A null parent means `java.io.tmpdir`. Resolving to a real path makes the ancestor checks
        // and the later registration keys use canonical components.
        final Path base = (parent == null
                ? Paths.get(System.getProperty("java.io.tmpdir")) : parent).toRealPath();
        // Null when the `user.name` property is missing or names no principal; the new directory's
        // owner then stands in after creation.
        UserPrincipal expectedParentOwner = namedUser(base);
        // Checked before creating anything, so an untrusted parent never receives a new directory.
        if (expectedParentOwner != null && !pathCleanupTrusted(base, expectedParentOwner)) {
            throw new IOException(UNTRUSTED_PARENT);
        }
        Path root = SecretMaterializer.createPrivateDirectory(base, prefix).toAbsolutePath().normalize();
        FileChannel channel = null;
        FileLock lock = null;
        DirectoryHandle handle = null;
        String registeredIdentity = null;
        BasicFileAttributes created = null;
        try {
            // Read at once so that failure cleanup and `verifyPathIdentity` can recognise this
            // exact directory later.
            created = Files.readAttributes(
                    root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            final UserPrincipal newRootOwner = Files.getOwner(root, LinkOption.NOFOLLOW_LINKS);
            if (expectedParentOwner == null) {
                expectedParentOwner = newRootOwner;
                if (!pathCleanupTrusted(base, expectedParentOwner)) {
                    throw new IOException(UNTRUSTED_PARENT);
                }
            }
            // After creation, three things must hold: the new root's owner is the expected parent
            // owner or a trusted system principal, the root is owner-only, and the ancestor chain
            // is still trusted.
            if (!trustedPrincipal(expectedParentOwner, newRootOwner)
                    || !ownerOnly(root, newRootOwner, true)
                    || !pathCleanupTrusted(base, expectedParentOwner)) {
                throw new IOException("private directory identity or parent changed before lease creation");
            }
            // Canonicalized so the registration keys match what a sweep derives from the parent's
            // real path plus the entry name.
            root = root.toRealPath();
            // Registration comes before the marker exists or is locked, so a sweep in this or
            // another classloader skips the directory during that window.
            System.setProperty(activeKey(root), "active");
            ACTIVE.add(root);
            // A null result leaves the lease on pathname operations.
            handle = openHandle(root, opener);
            // With a handle, the identity is read from the opened descriptor rather than by
            // pathname.
            final String identity = identityKey(root, handle == null ? created
                    : handle.directory.getFileAttributeView(
                            BasicFileAttributeView.class).readAttributes());
            // Reference-counted, because two leases can share one property name for a file key.
            if (identity != null) {
                registerIdentity(identity);
                registeredIdentity = identity;
            }
            SecretMaterializer.createPrivateFile(root.resolve(MARKER));
            // With a handle, the marker is opened relative to the held directory descriptor; the
            // second argument only supplies the filesystem, and the entry opened is always MARKER.
            channel = handle == null ? open(root.resolve(MARKER))
                    : open(handle.directory, root.getFileName());
            // A blocking lock held until `release` or `closeMarker`; sweeps use `tryLock` and
            // leave a locked marker alone.
            lock = channel.lock();
            // Written only after the lock is held, so no sweep can read a half-written marker as
            // its own.
            writeMarker(channel, marker);
            // Re-read after the marker exists; path cleanup later requires the root to be
            // owner-only for this principal.
            final UserPrincipal currentOwner = Files.getOwner(
                    root, LinkOption.NOFOLLOW_LINKS);
            final PrivateDirectoryLease result = new PrivateDirectoryLease(
                    root, marker, currentOwner, expectedParentOwner, created, channel, lock,
                    handle, registeredIdentity);
            // Sibling cleanup runs only after the lease is complete and registered. This sweep
            // overload catches every failure itself, so a failed sweep cannot fail `create`.
            sweep(root.getParent(), currentOwner, expectedParentOwner, opener, path -> {});
            return result;
        } catch (final IOException | RuntimeException e) {
            if (lock != null) {
                try {
                    lock.release();
                } catch (final IOException releaseFailure) {
                    // The lock releases with the channel; original failure is returned.
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (final IOException closeFailure) {
                    // Original failure remains visible; local process lock is gone.
                }
            }
            unregisterActive(root, registeredIdentity);
            // Removes the marker and then the directory through the held descriptors; deleting the
            // directory fails if anything else appeared in it.
            if (handle != null) {
                try {
                    handle.directory.deleteFile(root.getFileSystem().getPath(MARKER));
                    handle.parent.deleteDirectory(root.getFileName());
                } catch (final IOException cleanupFailure) {
                    // Keep the original creation failure as the root cause.
                }
                try {
                    handle.close();
                } catch (final IOException closeFailure) {
                    // Original failure is more actionable.
                }
            } else if (created != null) {
                removeEmptyByPath(root, created);
            }
            throw e;
        }
    }

    /**
     * Looks up the running user by the `user.name` property; null when the property is absent or
     * the lookup finds no such principal.
     */
    private static UserPrincipal namedUser(final Path base) throws IOException {
        final String name = System.getProperty("user.name");
        if (name == null) {
            return null;
        }
        try {
            return base.getFileSystem()
                    .getUserPrincipalLookupService().lookupPrincipalByName(name);
        } catch (final UserPrincipalNotFoundException absent) {
            return null;
        }
    }

    /**
     * Deletes the marker and root only if the path still names the same plain directory.
     * `Files.delete` fails on any other content, and every failure is swallowed so the creation
     * error stays primary.
     */
    private static void removeEmptyByPath(
            final Path root, final BasicFileAttributes created) {
        try {
            final BasicFileAttributes current = Files.readAttributes(
                    root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (sameIdentity(created, current)) {
                Files.deleteIfExists(root.resolve(MARKER));
                Files.delete(root);
            }
        } catch (IOException | RuntimeException ignored) {
            // Preserve the original failure.
        }
    }

    /**
     * Sweeps with one principal used both as the expected owner of candidates and as the required
     * owner of the ancestor chain.
     */
    static void sweep(final Path parent, final UserPrincipal owner) {
        sweep(parent, owner, Files::newDirectoryStream);
    }

    // Bounds cleanup work per sweep. This is not a directory-entry
    // admission limit; unrelated state is ignored without blocking startup.
    static final int MAX_SWEEP_WORK = 512;

    /**
     * Shared by one sweep across the parent listing and every nested erasure. Each `check`
     * decrements the counter, so calls 1 through 512 pass and call 513 throws.
     */
    private static final class SweepBudget {
        private int remaining = MAX_SWEEP_WORK;

        void check() throws IOException {
            if (remaining-- <= 0) {
                throw new IOException("private orphan sweep work budget exhausted");
            }
        }
    }

    /**
     * A null budget means unlimited, as on the lease's own cleanup paths.
     */
    private static void checkBudget(final SweepBudget budget) throws IOException {
        if (budget != null) {
            budget.check();
        }
    }

    static void sweep(
            final Path parent,
            final UserPrincipal owner,
            final DirectoryOpener opener) {
        sweep(parent, owner, opener, path -> {});
    }

    /**
     * The candidate owner and the ancestor-chain owner are the same principal on this path.
     */
    static void sweep(
            final Path parent,
            final UserPrincipal owner,
            final DirectoryOpener opener,
            final BeforeDirectoryOpen beforeMarker) {
        sweep(parent, owner, owner, opener, beforeMarker);
    }

    /**
     * Never throws. Any failure to resolve, trust or open the parent ends the sweep with
     * everything left in place.
     */
    private static void sweep(
            final Path parent,
            final UserPrincipal ownerPrincipal,
            final UserPrincipal parentOwner,
            final DirectoryOpener opener,
            final BeforeDirectoryOpen beforeMarker) {
        final Path absoluteParent;
        try {
            absoluteParent = parent.toRealPath();
        } catch (final IOException | RuntimeException bestEffort) {
            return; // Directory, parent ownership, and marker preserved.
        }
        // If any ancestor could be replaced by another user, nothing is inspected.
        if (!pathCleanupTrusted(absoluteParent, parentOwner)) {
            return;
        }
        // One budget covers the whole sweep, including recursive erasure inside each candidate.
        final SweepBudget budget = new SweepBudget();
        SecureDirectoryStream<Path> secureParent;
        try {
            secureParent = openSecureDirectory(absoluteParent, opener);
        } catch (final AccessDeniedException permitted) {
            // An ancestor cannot be opened through descriptor APIs; fall back
            // to no-follow pathname traversal.
            secureParent = null;
        } catch (IOException | RuntimeException bestEffort) {
            return; // Directory, parent ownership, and marker preserved.
        }
        // Reached after access was denied or when the opener returned a non-secure stream.
        if (secureParent == null) {
            sweepByPath(absoluteParent, ownerPrincipal, beforeMarker, budget);
            return;
        }
        // The budget check sits outside the per-candidate try, so exhaustion reaches the outer
        // catch and stops the loop. If a candidate's nested erasure exhausts the budget, that
        // candidate is kept and the next iteration's check ends the sweep.
        try (SecureDirectoryStream<Path> directory = secureParent) {
            for (Path entry : directory) {
                budget.check();
                final Path name = entry.getFileName();
                final String prefix = prefixOf(name);
                if (prefix == null) {
                    continue;
                }
                try {
                    sweepCandidate(
                            directory,
                            absoluteParent.resolve(name),
                            prefix,
                            ownerPrincipal,
                            beforeMarker,
                            budget);
                } catch (IOException | RuntimeException bestEffort) {
                    // Preserve this directory/marker and inspect later siblings.
                }
            }
        } catch (IOException | RuntimeException bestEffort) {
            // Preserve an incomplete snapshot; never recursively delete it.
        }
    }

    /**
     * Example: "alnevio-session-store-7f" gives "alnevio-session-store-". A name starting with neither
     * prefix gives null and is skipped.
     */
    private static String prefixOf(final Path name) {
        return name.toString().startsWith("alnevio-auth-") ? "alnevio-auth-"
                : name.toString().startsWith(
                        "alnevio-session-store-") ? "alnevio-session-store-" : null;
    }

    /**
     * Inspects one candidate in stages, each of which can return early and keep it: a registration
     * check, ownership and mode checks, an identity check through a descriptor, marker checks, a
     * lock, a kind check, and only then erasure.
     */
    private static void sweepCandidate(
            final SecureDirectoryStream<Path> parent,
            final Path root,
            final String prefix,
            final UserPrincipal owner,
            final BeforeDirectoryOpen beforeMarker,
            final SweepBudget budget) throws IOException {
        final Path registrationKey = root.toAbsolutePath().normalize();
        // A directory registered as live in this process is left alone.
        if (registered(registrationKey, null)) {
            return;
        }
        // The entry must be a real directory with the exact private owner and mode before it is
        // even opened.
        if (!privateOwned(parent, root.getFileName(), true, owner)) {
            return;
        }
        final SecureDirectoryStream<Path> directory;
        try {
            // Opened by name relative to the parent descriptor, so later checks and deletions act
            // on this directory even if the pathname is swapped.
            directory = parent.newDirectoryStream(root.getFileName(), LinkOption.NOFOLLOW_LINKS);
        } catch (IOException | RuntimeException bestEffort) {
            return; // Child disappeared or changed identity; never erase by pathname.
        }
        try (SecureDirectoryStream<Path> nested = directory) {
            // The identity is taken from the opened descriptor, not from the pathname.
            final String identity = identityKey(root,
                    nested.getFileAttributeView(BasicFileAttributeView.class).readAttributes());
            // A directory without a file key is never swept on this route, because its liveness
            // cannot be looked up.
            if (identity == null || System.getProperty(identity) != null) {
                return; // Preserve a live lease in this or another classloader.
            }
            // Hook called after the directory is opened and before its marker is examined.
            beforeMarker.accept(root);
            final Path marker = root.getFileSystem().getPath(MARKER);
            // Both the directory and its marker must be owner-only, for the expected principal,
            // with the right file type.
            if (!privateOwned(nested, null, true, owner)
                    || !privateOwned(nested, marker, false, owner)) {
                return; // Foreign-capable component: preserve without reading/erasing.
            }
            // Checked again with the identity, since a lease may have registered between the first
            // check and the hook.
            if (registered(registrationKey, identity)) {
                return;
            }
            try (FileChannel markerChannel = open(nested, root.getFileName())) {
                final FileLock markerLock;
                try {
                    // `OverlappingFileLockException` means this JVM already holds a lock on the
                    // file; null means another process holds it.
                    markerLock = markerChannel.tryLock();
                } catch (final OverlappingFileLockException active) {
                    // Another lease in this JVM/classloader owns the marker.
                    return;
                }
                if (markerLock == null) {
                    return; // Another process owns the marker; preserve the directory.
                }
                try (FileLock ignored = markerLock) {
                    // The expected marker follows the prefix, so a store directory with an auth
                    // marker, or the reverse, is left alone.
                    final byte[] expectedKind = "alnevio-auth-".equals(prefix) ? AUTH : RESTORE;
                    // A session-store directory whose marker is RECOVERY keeps its transcripts
                    // during erasure.
                    final boolean recovery = "alnevio-session-store-".equals(prefix)
                            && markerMatches(markerChannel, RECOVERY);
                    if (!recovery && !markerMatches(markerChannel, expectedKind)) {
                        return;
                    }
                    final DirectoryHandle handle = new DirectoryHandle(parent, nested);
                    handle.eraseContents(root, recovery, budget);
                    // Recovery directories are removed only once nothing but the marker remains;
                    // otherwise the root stays for a later sweep.
                    if (!recovery || handle.onlyMarker(root)) {
                        handle.removeRoot(root, recovery ? RECOVERY : expectedKind);
                    }
                }
            }
        }
    }

    /**
     * Live if the path is in this classloader's set, if any classloader set the path's property,
     * or if the identity's property has any value at all.
     */
    private static boolean registered(
            final Path canonicalRoot, final String identity) {
        return ACTIVE.contains(canonicalRoot)
                || "active".equals(System.getProperty(activeKey(canonicalRoot)))
                || identity != null && System.getProperty(identity) != null;
    }

    /**
     * Cheap size test first: a 29-byte file never matches the 28-byte AUTH marker. Otherwise it
     * reads from offset 0 until the buffer is full, and a premature end of file counts as no
     * match.
     */
    private static boolean markerMatches(
            final FileChannel channel, final byte[] expected) throws IOException {
        if (channel.size() != expected.length) {
            return false;
        }
        final ByteBuffer actual = ByteBuffer.allocate(expected.length);
        channel.position(0L);
        while (actual.hasRemaining()) {
            if (channel.read(actual) < 0) {
                return false;
            }
        }
        return Arrays.equals(actual.array(), expected);
    }

    /**
     * Pathname fallback with the same filtering as the descriptor route. A failure inside one
     * candidate skips only that candidate, while budget exhaustion or a listing error ends the
     * sweep.
     */
    private static void sweepByPath(
            final Path parent,
            final UserPrincipal owner,
            final BeforeDirectoryOpen beforeMarker,
            final SweepBudget budget) {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(parent)) {
            for (Path entry : entries) {
                budget.check();
                final Path name = entry.getFileName();
                final String prefix = prefixOf(name);
                if (prefix == null) {
                    continue;
                }
                try {
                    sweepPathCandidate(
                            parent.resolve(name), prefix, owner, beforeMarker, budget);
                } catch (IOException | RuntimeException bestEffort) {
                    // Preserve the candidate; cleanup remains best-effort.
                }
            }
        } catch (IOException | RuntimeException bestEffort) {
            // Preserve the entire observed candidate set; never partially erase it.
        }
    }

    /**
     * Pathname twin of `sweepCandidate`. Without a directory descriptor, it relies on no-follow
     * attribute reads and on an identity comparison taken before and after erasure.
     */
    private static void sweepPathCandidate(
            final Path root,
            final String prefix,
            final UserPrincipal owner,
            final BeforeDirectoryOpen beforeMarker,
            final SweepBudget budget) throws IOException {
        final Path registrationKey = root.toAbsolutePath().normalize();
        if (registered(registrationKey, null)) {
            return;
        }
        // A no-follow read reports a symlink as itself, so a link to a directory is refused here.
        BasicFileAttributes rootAttributes = Files.readAttributes(
                root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!rootAttributes.isDirectory()
                || rootAttributes.isSymbolicLink()
                || rootAttributes.isOther()) {
            return;
        }
        final String attributeIdentity = identityKey(root, rootAttributes);
        // Without a file key, POSIX directories are never swept by pathname.
        final boolean live = attributeIdentity == null
                ? posix(root)
                : System.getProperty(attributeIdentity) != null;
        // Skipped if any live lease claims the identity, or if the root is not owner-only for the
        // expected principal.
        if (live || !ownerOnly(root, owner, true)) {
            return;
        }
        beforeMarker.accept(root);
        final Path marker = root.resolve(MARKER);
        // A missing marker makes this read throw, which the caller treats as a reason to keep the
        // candidate.
        final BasicFileAttributes markerInfo = Files.readAttributes(
                marker, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!markerInfo.isRegularFile() || !ownerOnly(marker, owner, false)) {
            return;
        }
        // Checked again after the hook, with the identity, in case a lease registered meanwhile.
        if (registered(registrationKey, attributeIdentity)) {
            return;
        }
        byte[] expectedKind = "alnevio-auth-".equals(prefix) ? AUTH : RESTORE;
        boolean empty = false;
        try (FileChannel markerChannel = open(marker)) {
            final FileLock markerLock;
            try {
                markerLock = markerChannel.tryLock();
            } catch (final OverlappingFileLockException active) {
                return;
            }
            if (markerLock == null) {
                return;
            }
            try (FileLock ignored = markerLock) {
                final boolean recovery = "alnevio-session-store-".equals(prefix)
                        && markerMatches(markerChannel, RECOVERY);
                if (!recovery && !markerMatches(markerChannel, expectedKind)) {
                    return;
                }
                // Runs while the marker lock is held, so no other process's lease can adopt the
                // directory mid-erasure.
                erasePath(root, root.getFileSystem().getPath(""), recovery, budget);
                // For recovery, the root is removed only when just the marker is left, and
                // `expectedKind` becomes RECOVERY so that a failed root delete restores the right
                // marker.
                if (recovery) {
                    empty = onlyMarkerByPath(root);
                    expectedKind = RECOVERY;
                } else {
                    empty = true;
                }
                // Removal also requires that the path still names the directory examined at the
                // start.
                empty = empty && sameIdentity(rootAttributes, Files.readAttributes(
                        root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS));
            }
        }
        // Removal happens after the marker channel and lock are closed, outside the try block.
        if (empty) {
            removeMarkedRootByPath(root, expectedKind);
        }
    }

    /**
     * True when the listing holds nothing but the marker, including an empty listing.
     */
    private static boolean onlyMarkerByPath(final Path root) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
            for (Path entry : entries) {
                if (!MARKER.equals(entry.getFileName().toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null name checks the stream's own directory. POSIX requires the exact owner and exact
     * mode, rw------- or rwx------. Otherwise the ACL owner must match, and since `verifyOwnerAcl`
     * returns nothing, any rejection it makes arrives as an exception.
     */
    private static boolean privateOwned(
            final SecureDirectoryStream<Path> parent,
            final Path name,
            final boolean directory,
            final UserPrincipal owner) throws IOException {
        final BasicFileAttributeView basic = name == null
                ? parent.getFileAttributeView(BasicFileAttributeView.class)
                : parent.getFileAttributeView(
                name, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        final BasicFileAttributes attributes = basic.readAttributes();
        if (attributes.isSymbolicLink()
                || (directory ? !attributes.isDirectory() : !attributes.isRegularFile())) {
            return false;
        }
        final PosixFileAttributeView posix = name == null
                ? parent.getFileAttributeView(PosixFileAttributeView.class)
                : parent.getFileAttributeView(
                name, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (posix != null) {
            final PosixFileAttributes current = posix.readAttributes();
            return owner.equals(current.owner()) && current.permissions().equals(
                    PosixFilePermissions.fromString(directory ? "rwx------" : "rw-------"));
        }
        final AclFileAttributeView acl = name == null
                ? parent.getFileAttributeView(AclFileAttributeView.class)
                : parent.getFileAttributeView(
                name, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (acl == null || !owner.equals(acl.getOwner())) {
            return false;
        }
        SecretMaterializer.verifyOwnerAcl(acl);
        return true;
    }

    /**
     * Always opens MARKER relative to the given directory descriptor; the name argument only
     * supplies the filesystem. A channel that is not a `FileChannel` cannot be locked, so it is
     * closed and refused.
     */
    private static FileChannel open(
            final SecureDirectoryStream<Path> parent,
            final Path name) throws IOException {
        final Set<OpenOption> options = new HashSet<>();
        options.add(StandardOpenOption.READ);
        options.add(StandardOpenOption.WRITE);
        options.add(LinkOption.NOFOLLOW_LINKS);
        final SeekableByteChannel channel = parent.newByteChannel(
                name.getFileSystem().getPath(MARKER), options);
        if (channel instanceof FileChannel) {
            return (FileChannel) channel;
        }
        channel.close();
        throw new IOException("secure marker channel does not support file locks");
    }

    /**
     * Opens the marker for reading and writing by pathname, without following a link at the final
     * component.
     */
    private static FileChannel open(final Path marker) throws IOException {
        return FileChannel.open(
                marker, StandardOpenOption.READ, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * ASCII encoding keeps the marker byte lengths equal to their character counts.
     */
    private static byte[] bytes(final String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Joins the provider class, the file-key class and the key's hash code, then hashes the result
     * into a property name. A null key yields null, which callers treat as no identity.
     */
    private static String identityKey(
            final Path root, final BasicFileAttributes created) {
        final Object key = created.fileKey();
        return key == null ? null : registrationKey(
                "file-key:" + root.getFileSystem().provider().getClass().getName()
                        + ':' + key.getClass().getName() + ':' + key.hashCode());
    }

    /**
     * Reference count kept in System properties under their lock. An absent value becomes "1" and
     * "1" becomes "2"; a non-numeric, negative or `Integer.MAX_VALUE` count throws, which fails
     * `create`.
     */
    private static void registerIdentity(final String key) throws IOException {
        final Properties properties = System.getProperties();
        synchronized (properties) {
            final String current = System.getProperty(key);
            final int count;
            try {
                count = current == null ? 0 : Integer.parseInt(current);
            } catch (final NumberFormatException corrupt) {
                throw new IOException("private directory identity registry is unavailable");
            }
            if (count < 0 || count == Integer.MAX_VALUE) {
                throw new IOException("private directory identity registry is unavailable");
            }
            System.setProperty(key, Integer.toString(count + 1));
        }
    }

    /**
     * Decrements under the same lock: "1" clears the property, "3" becomes "2", and an absent or
     * negative value is left unchanged.
     */
    private static void unregisterIdentity(final String key) {
        final Properties properties = System.getProperties();
        synchronized (properties) {
            final String current = System.getProperty(key);
            final int count;
            try {
                count = current == null ? 0 : Integer.parseInt(current);
            } catch (final NumberFormatException corrupt) {
                // Never remove a corrupt entry: a later live client could lose
                // its authority.
                return;
            }
            if (count == 1) {
                System.clearProperty(key);
            } else if (count > 1) {
                System.setProperty(key, Integer.toString(count - 1));
            }
        }
    }

    /**
     * Property name derived from the canonical root path; `create` sets it and `registered` reads
     * it.
     */
    static String activeKey(final Path root) {
        return registrationKey(root.toString());
    }

    /**
     * SHA-256 of the source, written as 64 lowercase hex digits after a fixed prefix, so property
     * names have a fixed length whatever the path.
     */
    private static String registrationKey(final String source) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            final StringBuilder key = new StringBuilder(
                    "com.alnevio.sdk.internal.privateDirectoryLease.v1.");
            for (byte value : digest) {
                key.append(Character.forDigit((value >>> 4) & 0xf, 16));
                key.append(Character.forDigit(value & 0xf, 16));
            }
            return key.toString();
        } catch (final NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Nested `finally` blocks make sure each of the three steps runs even if an earlier one throws
     * `SecurityException`; removal from the in-memory set always happens last.
     */
    private static void unregisterActive(
            final Path root, final String identity) {
        try {
            System.clearProperty(activeKey(root));
        } catch (final SecurityException original) {
            // Continue releasing the remaining registrations.
        } finally {
            try {
                if (identity != null) {
                    unregisterIdentity(identity);
                }
            } catch (final SecurityException suppressed) {
                // Preserve the original lifecycle failure.
            } finally {
                ACTIVE.remove(root);
            }
        }
    }

    /**
     * Rewinds and truncates before writing, so a shorter marker leaves no trailing bytes.
     * `force(true)` flushes data and metadata, so the recorded kind survives a crash.
     */
    private static void writeMarker(
            final FileChannel channel, final byte[] marker) throws IOException {
        channel.position(0L);
        channel.truncate(0L);
        final ByteBuffer content = ByteBuffer.wrap(marker);
        while (content.hasRemaining()) {
            channel.write(content);
        }
        channel.force(true);
    }

    public synchronized void delete() throws IOException {
        // Not retryable: the lease is released even if cleanup fails.
        finish(false, false);
    }

    /**
     * Attempts the same cleanup as {@link #delete()} but keeps the lease and
     * OS file lock when cleanup fails, so the caller can retry it.
     */
    public synchronized void deleteRetryable() throws IOException {
        finish(false, true);
    }

    /**
     * Keeps transcripts and the directory, rewrites the marker to RECOVERY so a later sweep knows
     * the mode, and leaves the lease open if cleanup fails.
     */
    public synchronized void retainTranscripts() throws IOException {
        finish(true, true);
    }

    /**
     * Makes up to three attempts, but retries only while credentials may remain, whether from a
     * failed scrubber erase or from pathname writes. Otherwise the first failure is thrown at
     * once.
     */
    private void finish(
            final boolean retainTranscripts,
            final boolean retryableOnFailure) throws IOException {
        if (released) {
            return;
        }
        boolean completed = false;
        try {
            // Failed cleanup is retried only while credentials may remain.
            IOException failure = null;
            // Example: if the scrubber erase fails on every attempt, each attempt builds a
            // `CleanupException` with `credentialsMayRemain` set, and the third one is thrown.
            for (int attempt = 0; attempt < 3; attempt++) {
                IOException erasureFailure = null;
                try {
                    try {
                        eraseOriginalCredentials();
                    } catch (final IOException erased) {
                        erasureFailure = erased;
                    }
                    // The marker becomes RECOVERY before anything is erased, so an interrupted
                    // erasure is still recognised as recovery. On the pathname route, the ancestor
                    // chain is rechecked first.
                    if (retainTranscripts) {
                        if (handle == null
                                && !pathCleanupTrusted(root.getParent(), parentOwner)) {
                            throw unavailable();
                        }
                        writeMarker(channel, RECOVERY);
                    }
                    // Thrown only after the marker rewrite, so the retention mode is recorded even
                    // when the scrubber fails.
                    if (erasureFailure != null) {
                        throw erasureFailure;
                    }
                    if (handle != null) {
                        // Erase first. If the directory cannot be proven
                        // empty, keep it and report failure.
                        handle.eraseContents(root, retainTranscripts);
                        // Cleared only after erasure returns normally, so a failure partway leaves
                        // the flag set and triggers a retry.
                        unerasedCredentials = false;
                        if (!retainTranscripts) {
                            handle.removeRoot(root, kind);
                        }
                    } else {
                        cleanByPath(retainTranscripts);
                    }
                    completed = true;
                    return;
                } catch (final IOException cleanupFailure) {
                    // `credentialsMayRemain` reflects the flag at the time of failure, so it
                    // reports whether secrets may still be on disk.
                    failure = new CleanupException(
                            cleanupFailure.getMessage(),
                            erasureFailure != null || unerasedCredentials,
                            cleanupFailure,
                            erasureFailure != null);
                    if (erasureFailure != null
                            && erasureFailure != cleanupFailure) {
                        failure.addSuppressed(erasureFailure);
                    }
                    // Without credentials at risk, retrying gives nothing, so the failure is
                    // reported immediately.
                    if (erasureFailure == null && !unerasedCredentials) {
                        throw failure;
                    }
                }
            }
            throw failure;
        } finally {
            // A retryable failure keeps the lock and registrations so the caller can call again.
            if (!retryableOnFailure || completed) {
                release();
            }
        }
    }

    /**
     * Verifies the ancestor chain and the root's identity before erasing. When retaining, it
     * writes the RECOVERY marker and keeps the directory; otherwise it verifies identity again,
     * closes the marker, and removes the root.
     */
    private void cleanByPath(final boolean retainTranscripts) throws IOException {
        if (!pathCleanupTrusted(root.getParent(), parentOwner)) {
            throw unavailable();
        }
        verifyPathIdentity();
        erasePath(root, root.getFileSystem().getPath(""), retainTranscripts);
        unerasedCredentials = false;
        if (retainTranscripts) {
            writeMarker(channel, RECOVERY);
            return;
        }
        verifyPathIdentity();
        // The marker lock and channel are closed before the marker file is deleted; `release`
        // later sees the closed channel and skips releasing the lock.
        closeMarker();
        removeMarkedRootByPath(root, kind);
    }

    /**
     * Uses the file key when one was captured, otherwise the creation time. The path must still be
     * a plain, owner-only directory.
     */
    private void verifyPathIdentity() throws IOException {
        final BasicFileAttributes current = Files.readAttributes(
                root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        final boolean sameIdentity = rootKey != null
                ? rootKey.equals(current.fileKey())
                : rootCreated.equals(current.creationTime());
        if (!sameIdentity || !current.isDirectory() || current.isSymbolicLink()
                || current.isOther() || !ownerOnly(root, owner, true)) {
            throw new IOException("private directory pathname changed; marked directory retained");
        }
    }

    /**
     * Releases the lock only while the channel is open, and closes the channel whatever happens.
     */
    private void closeMarker() throws IOException {
        try {
            if (channel.isOpen()) {
                lock.release();
            }
        } finally {
            channel.close();
        }
    }

    /**
     * Refuses to delete if anything but the marker is present. If the root delete fails after the
     * marker was removed, the marker is recreated with `kind` so that a later sweep can still
     * identify the directory.
     */
    private static void removeMarkedRootByPath(
            final Path root, final byte[] kind) throws IOException {
        final Path marker = root.resolve(MARKER);
        try (DirectoryStream<Path> remaining = Files.newDirectoryStream(root)) {
            for (Path entry : remaining) {
                // Anything besides the marker means the directory changed;
                // retain everything.
                if (!entry.getFileName().toString().equals(MARKER)) {
                    throw new IOException(
                            "private directory changed during cleanup; marked directory retained");
                }
            }
        } catch (final DirectoryIteratorException failure) {
            throw failure.getCause();
        }
        Files.deleteIfExists(marker);
        try {
            Files.delete(root);
        } catch (final IOException failure) {
            try {
                SecretMaterializer.createPrivateFile(marker);
                Files.write(
                        marker, kind, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            } catch (final IOException | RuntimeException markerRecoveryFailure) {
                failure.addSuppressed(markerRecoveryFailure);
            }
            throw new IOException(
                    "private directory changed during cleanup; marked directory retained",
                    failure);
        }
    }

    /**
     * Idempotent. Nested `finally` blocks close the scrubber, lock, channel and handle in that
     * order, and unregister last, so sweeps keep treating the directory as live until all
     * descriptors are closed.
     */
    synchronized void release() throws IOException {
        if (released) {
            return;
        }
        released = true;
        try {
            if (scrubber != null) {
                scrubber.close();
            }
        } finally {
            try {
                if (channel.isOpen()) {
                    lock.release();
                }
            } finally {
                try {
                    channel.close();
                } finally {
                    try {
                        if (handle != null) {
                            handle.close();
                        }
                    } finally {
                        unregisterActive(root, identityRegistration);
                    }
                }
            }
        }
    }

    /**
     * Walks from the given directory up to the filesystem root. On POSIX, each component must be a
     * real directory owned by the principal or by "root", and may be group- or other-writable only
     * if sticky. Example: a root-owned /tmp with mode 1777 passes, while a 0775 directory owned by
     * someone else fails. Any exception yields false.
     */
    public static boolean pathCleanupTrusted(
            final Path parent,
            final UserPrincipal owner) {
        try {
            final Path root = parent.toAbsolutePath().normalize();
            if (posix(root)) {
                for (Path current = root; current != null; current = current.getParent()) {
                    final PosixFileAttributes attributes = Files.readAttributes(
                            current, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    if (attributes.isSymbolicLink() || !attributes.isDirectory()) {
                        return false;
                    }
                    final UserPrincipal componentOwner = attributes.owner();
                    if (!owner.equals(componentOwner)
                            && !"root".equals(componentOwner.getName())) {
                        return false;
                    }
                    final Set<PosixFilePermission> permissions = attributes.permissions();
                    if ((permissions.contains(PosixFilePermission.GROUP_WRITE)
                            || permissions.contains(PosixFilePermission.OTHERS_WRITE))
                            && !sticky(current)) {
                        return false;
                    }
                }
                return true;
            }
            // On ACL filesystems, the nearest directory is checked against MUTATING and each
            // ancestor against REPLACING.
            for (Path current = root; current != null; current = current.getParent()) {
                final BasicFileAttributes basic = Files.readAttributes(
                        current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                final AclFileAttributeView acl = Files.getFileAttributeView(
                        current, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                if (!basic.isDirectory() || basic.isSymbolicLink()
                        || basic.isOther() || acl == null) {
                    return false;
                }
                // The directory itself must not grant mutation to another
                // principal; its ancestors must not grant replacement or
                // metadata mutation.
                final boolean trusted = current.equals(root)
                        ? aclTrusted(owner, acl.getOwner(), acl.getAcl())
                        : ancestorAclTrusted(owner, acl.getOwner(), acl.getAcl());
                if (!trusted) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException unresolved) {
            return false;
        }
    }

    static boolean aclTrusted(
            final UserPrincipal owner,
            final UserPrincipal directoryOwner,
            final List<AclEntry> entries) {
        return aclTrusted(owner, directoryOwner, entries, MUTATING);
    }

    static boolean ancestorAclTrusted(
            final UserPrincipal owner,
            final UserPrincipal directoryOwner,
            final List<AclEntry> entries) {
        return aclTrusted(owner, directoryOwner, entries, REPLACING);
    }

    /**
     * The directory's owner must be trusted, and an empty ACL fails. Deny entries and inherit-only
     * entries are ignored; every allow entry that grants any protected permission must name a
     * trusted principal.
     */
    private static boolean aclTrusted(
            final UserPrincipal owner,
            final UserPrincipal directoryOwner,
            final List<AclEntry> entries,
            final Set<AclEntryPermission> protectedPermissions) {
        if (!trustedPrincipal(owner, directoryOwner) || entries.isEmpty()) {
            return false;
        }
        for (final AclEntry entry : entries) {
            if (entry.type() != AclEntryType.ALLOW
                    || entry.flags().contains(AclEntryFlag.INHERIT_ONLY)
                    || Collections.disjoint(entry.permissions(), protectedPermissions)
                    || trustedPrincipal(owner, entry.principal())) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Trusted means the owner itself or one of three Windows system principals, with names
     * compared case-insensitively.
     */
    private static boolean trustedPrincipal(
            final UserPrincipal owner, final UserPrincipal principal) {
        if (owner.equals(principal)) {
            return true;
        }
        final String name = principal.getName();
        return "NT AUTHORITY\\SYSTEM".equalsIgnoreCase(name)
                || "BUILTIN\\Administrators".equalsIgnoreCase(name)
                || "NT SERVICE\\TrustedInstaller".equalsIgnoreCase(name);
    }

    /**
     * Reads the "unix:mode" attribute and tests bit 01000. Filesystems without that attribute
     * throw, which counts as not sticky.
     */
    private static boolean sticky(final Path directory) {
        try {
            final Object mode = Files.getAttribute(
                    directory, "unix:mode", LinkOption.NOFOLLOW_LINKS);
            return mode instanceof Integer
                    && (((Integer) mode).intValue() & 01000) != 0;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Detected by the filesystem's supported attribute views, not by the platform name.
     */
    private static boolean posix(final Path path) {
        return path.getFileSystem().supportedFileAttributeViews().contains("posix");
    }

    /**
     * Compares file keys, or creation times when the first has no key. The second set must also
     * describe a plain directory, not a link or special file.
     */
    private static boolean sameIdentity(
            final BasicFileAttributes first, final BasicFileAttributes second) {
        final Object firstKey = first.fileKey();
        return (firstKey != null
                ? firstKey.equals(second.fileKey())
                : first.creationTime().equals(second.creationTime()))
                && second.isDirectory() && !second.isSymbolicLink()
                && !second.isOther();
    }

    /**
     * Requires exact equality of the permission set: rwx------ passes for a directory, while
     * rwxr-x--- fails. Any exception yields false.
     */
    private static boolean ownerOnly(
            final Path path,
            final UserPrincipal expectedOwner,
            final boolean directory) {
        try {
            final PosixFileAttributeView posix = Files.getFileAttributeView(
                    path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (posix != null) {
                final PosixFileAttributes attributes = posix.readAttributes();
                return expectedOwner.equals(attributes.owner())
                        && attributes.permissions().equals(PosixFilePermissions.fromString(
                        directory ? "rwx------" : "rw-------"));
            }
            final AclFileAttributeView acl = Files.getFileAttributeView(
                    path, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (acl == null || !expectedOwner.equals(acl.getOwner())) {
                return false;
            }
            SecretMaterializer.verifyOwnerAcl(acl);
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The top level, an empty relative path, is exempt. A path of 129 names throws, so that
     * recursion stays bounded and the directory is kept.
     */
    private static void checkCleanupDepth(
            final Path relative) throws IOException {
        if (!relative.toString().isEmpty()
                && relative.getNameCount() > 128) {
            throw new IOException(
                    "private directory exceeds cleanup depth limit; marked directory retained");
        }
    }

    /**
     * Used by lease cleanup with no budget.
     */
    static void erasePath(
            final Path directory,
            final Path relative,
            final boolean retainTranscripts) throws IOException {
        erasePath(directory, relative, retainTranscripts, null);
    }

    /**
     * Recursive erasure by pathname, relative to the lease root. The marker is skipped only at the
     * top, each subdirectory is emptied and then deleted, and a non-empty subdirectory is
     * tolerated only when transcripts are kept.
     */
    private static void erasePath(
            final Path directory,
            final Path relative,
            final boolean retainTranscripts,
            final SweepBudget budget) throws IOException {
        checkCleanupDepth(relative);
        checkBudget(budget);
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path entry : entries) {
                checkBudget(budget);
                final Path name = entry.getFileName();
                final Path child = relative.resolve(name);
                if (relative.toString().isEmpty()
                        && name.toString().equals(MARKER)) {
                    continue;
                }
                final BasicFileAttributes attributes = Files.readAttributes(
                        entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                // A symlink to a directory reads as a link under no-follow, so the link itself is
                // deleted and never traversed.
                if (attributes.isDirectory() && !attributes.isSymbolicLink()
                        && !attributes.isOther()) {
                    erasePath(entry, child, retainTranscripts, budget);
                    try {
                        Files.delete(entry);
                    } catch (final DirectoryNotEmptyException notEmpty) {
                        if (!retainTranscripts) {
                            throw notEmpty;
                        }
                    }
                } else if (!transcript(child, name, attributes, retainTranscripts)) {
                    Files.delete(entry);
                }
            }
        } catch (final DirectoryIteratorException failure) {
            // Unwraps the iterator's runtime wrapper so callers see the underlying `IOException`.
            throw failure.getCause();
        }
    }

    /**
     * Example: projects/p1/s.jsonl has three names under "projects" and is kept. projects/s.jsonl
     * has only two names, and notes.json has the wrong suffix, so both are deleted. Only regular
     * files qualify.
     */
    private static boolean transcript(
            final Path child,
            final Path name,
            final BasicFileAttributes attributes,
            final boolean retainTranscripts) {
        return retainTranscripts
                && child.getNameCount() >= 3
                && child.getName(0).toString().equals("projects")
                && attributes.isRegularFile()
                && (name.toString().endsWith(".jsonl")
                || name.toString().endsWith(".meta.json"));
    }

    static void eraseContents(
            final Path root,
            final boolean retainTranscripts,
            final BeforeDirectoryOpen beforeOpen) throws IOException {
        eraseContents(root, retainTranscripts, beforeOpen, Files::newDirectoryStream);
    }

    /**
     * Erases the contents of root through descriptor-relative operations;
     * fails when secure directory streams are unavailable.
     */
    static void eraseContents(
            final Path root,
            final boolean retainTranscripts,
            final BeforeDirectoryOpen beforeOpen,
            final DirectoryOpener opener) throws IOException {
        // Throws `unavailable` rather than falling back to pathnames when the opener yields no
        // secure stream.
        try (SecureDirectoryStream<Path> parent = openSecureDirectory(root.getParent(), opener)) {
            if (parent == null) {
                throw unavailable();
            }
            // Called with the root before it is opened relative to its parent descriptor.
            beforeOpen.accept(root);
            try (SecureDirectoryStream<Path> directory = parent
                    .newDirectoryStream(root.getFileName(), LinkOption.NOFOLLOW_LINKS)) {
                eraseSecure(directory, root, root.getFileSystem().getPath(""),
                        retainTranscripts, beforeOpen);
            }
        }
    }

    private static IOException unavailable() {
        return new IOException("secure directory cleanup unavailable; private directory retained");
    }

    /**
     * Supplies directory listings; only a `SecureDirectoryStream` result enables the
     * descriptor-relative route.
     */
    interface DirectoryOpener {
        DirectoryStream<Path> open(Path directory) throws IOException;
    }

    /**
     * Hook called with an absolute path just before a directory is opened or its marker examined.
     */
    interface BeforeDirectoryOpen {
        void accept(Path path) throws IOException;
    }

    /**
     * Null means pathname fallback, either because access was denied or because streams are not
     * secure. Other errors propagate, and the parent stream is closed if the child cannot be
     * opened.
     */
    private static DirectoryHandle openHandle(
            final Path root, final DirectoryOpener opener) throws IOException {
        final SecureDirectoryStream<Path> parent;
        try {
            parent = openSecureDirectory(root.getParent(), opener);
        } catch (final AccessDeniedException permitted) {
            // An ancestor cannot be opened through descriptor APIs; the lease
            // falls back to no-follow pathname operations.
            return null;
        }
        if (parent == null) {
            return null;
        }
        try {
            return new DirectoryHandle(parent, parent.newDirectoryStream(
                    root.getFileName(), LinkOption.NOFOLLOW_LINKS));
        } catch (IOException | RuntimeException failure) {
            parent.close();
            throw failure;
        }
    }

    /**
     * Opens the filesystem root, then descends one name at a time without following links, closing
     * each previous stream. Example: /tmp/x opens "/", then "tmp", then "x". If any step fails,
     * the current stream is closed.
     */
    static SecureDirectoryStream<Path> openSecureDirectory(
            final Path directory,
            final DirectoryOpener opener) throws IOException {
        final Path absolute = directory.toAbsolutePath().normalize();
        final DirectoryStream<Path> opened = opener.open(absolute.getRoot());
        if (!(opened instanceof SecureDirectoryStream)) {
            opened.close();
            return null;
        }
        @SuppressWarnings("unchecked")
        SecureDirectoryStream<Path> stream = (SecureDirectoryStream<Path>) opened;
        boolean success = false;
        try {
            // Walk from the filesystem root one component at a time without
            // following links.
            for (Path component : absolute) {
                final SecureDirectoryStream<Path> next = stream
                        .newDirectoryStream(component, LinkOption.NOFOLLOW_LINKS);
                final SecureDirectoryStream<Path> previous = stream;
                stream = next;
                previous.close();
            }
            success = true;
            return stream;
        } finally {
            if (!success) {
                stream.close();
            }
        }
    }

    /**
     * Pairs a descriptor on the lease directory with one on its parent; the parent is needed to
     * check and delete the root entry by name.
     */
    private static final class DirectoryHandle implements Closeable {
        final SecureDirectoryStream<Path> parent;
        final SecureDirectoryStream<Path> directory;

        DirectoryHandle(
                final SecureDirectoryStream<Path> parent,
                final SecureDirectoryStream<Path> directory) {
            this.parent = parent;
            this.directory = directory;
        }

        void eraseContents(
                final Path root,
                final boolean retainTranscripts) throws IOException {
            eraseContents(root, retainTranscripts, null);
        }

        /**
         * Reopens "." through the held descriptor because a directory stream can be iterated only
         * once, so each pass needs a fresh stream.
         */
        void eraseContents(
                final Path root,
                final boolean retainTranscripts,
                final SweepBudget budget) throws IOException {
            try (SecureDirectoryStream<Path> current = directory
                    .newDirectoryStream(root.getFileSystem().getPath("."),
                            LinkOption.NOFOLLOW_LINKS)) {
                eraseSecure(current, root, root.getFileSystem().getPath(""),
                        retainTranscripts, path -> {}, budget);
            }
        }

        /**
         * Lists through a fresh "." stream; an empty directory also returns true.
         */
        boolean onlyMarker(final Path root) throws IOException {
            try (SecureDirectoryStream<Path> current = directory
                    .newDirectoryStream(root.getFileSystem().getPath("."),
                            LinkOption.NOFOLLOW_LINKS)) {
                for (Path entry : current) {
                    if (!MARKER.equals(entry.getFileName().toString())) {
                        return false;
                    }
                }
                return true;
            }
        }

        void removeRoot(final Path root, final byte[] marker) throws IOException {
            // Authenticate the held descriptor and its current pathname entry
            // by identity before mutating either. The marker is removed before
            // the directory: a crash can leave a marked empty root that future
            // cleanup completes, while it cannot expose an unmarked subset.
            final Object heldKey = directory.getFileAttributeView(
                    BasicFileAttributeView.class).readAttributes().fileKey();
            final BasicFileAttributes named = parent.getFileAttributeView(
                    root.getFileName(), BasicFileAttributeView.class,
                    LinkOption.NOFOLLOW_LINKS).readAttributes();
            // A null file key means the identity cannot be proven, so nothing is deleted.
            if (heldKey == null || !heldKey.equals(named.fileKey())
                    || !named.isDirectory()) {
                throw new IOException(
                        "private directory pathname changed; marked directory retained");
            }
            final Path markerName = root.getFileSystem().getPath(MARKER);
            try (SecureDirectoryStream<Path> current = directory
                    .newDirectoryStream(root.getFileSystem().getPath("."),
                            LinkOption.NOFOLLOW_LINKS)) {
                for (Path child : current) {
                    if (!child.getFileName().toString().equals(MARKER)) {
                        throw new IOException(
                                "private directory changed during cleanup; marked directory retained");
                    }
                }
            } catch (final DirectoryIteratorException failure) {
                // Failures are reported as IOException, so preserve the
                // stream traversal cause instead of exposing its runtime
                // wrapper.
                throw failure.getCause();
            }
            // The marker is deleted through the directory descriptor, and the root through the
            // parent descriptor by name.
            directory.deleteFile(markerName);
            try {
                parent.deleteDirectory(root.getFileName());
            } catch (final IOException failure) {
                restoreMarker(markerName, marker, failure);
                throw new IOException(
                        "private directory changed during cleanup; marked directory retained",
                        failure);
            }
        }

        /**
         * `CREATE_NEW` never overwrites an entry that appeared meanwhile. On POSIX, the file is
         * created with rw------- from the start; any failure is attached to the deletion failure.
         */
        private void restoreMarker(
                final Path markerName,
                final byte[] marker,
                final IOException originalFailure) {
            final Set<OpenOption> options = new HashSet<>();
            options.add(StandardOpenOption.CREATE_NEW);
            options.add(StandardOpenOption.WRITE);
            options.add(LinkOption.NOFOLLOW_LINKS);
            final FileAttribute<?>[] attributes =
                    posix(markerName.toAbsolutePath())
                            ? new FileAttribute<?>[] {
                    PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------"))
            } : new FileAttribute<?>[0];
            try (SeekableByteChannel restored = directory.newByteChannel(
                    markerName, options, attributes)) {
                final ByteBuffer content = ByteBuffer.wrap(marker);
                while (content.hasRemaining()) {
                    restored.write(content);
                }
            } catch (IOException | RuntimeException markerFailure) {
                // Leave the directory blocked and record why marked recovery
                // could not be restored. The original deletion failure remains
                // the primary cause.
                originalFailure.addSuppressed(markerFailure);
            }
        }

        @Override
        public void close() throws IOException {
            // The parent is closed even if closing the directory throws.
            try {
                directory.close();
            } finally {
                parent.close();
            }
        }
    }

    /**
     * Public form with no work budget.
     */
    static void eraseSecure(
            final SecureDirectoryStream<Path> directory,
            final Path root,
            final Path relative,
            final boolean retainTranscripts,
            final BeforeDirectoryOpen beforeOpen) throws IOException {
        eraseSecure(directory, root, relative, retainTranscripts, beforeOpen, null);
    }

    /**
     * Descriptor-relative version of `erasePath`. Attributes are read without following links,
     * directories are opened by name relative to their parent descriptor, and the marker is
     * skipped only at the top level.
     */
    private static void eraseSecure(
            final SecureDirectoryStream<Path> directory,
            final Path root,
            final Path relative,
            final boolean retainTranscripts,
            final BeforeDirectoryOpen beforeOpen,
            final SweepBudget budget) throws IOException {
        checkCleanupDepth(relative);
        checkBudget(budget);
        try {
            for (Path entry : directory) {
                checkBudget(budget);
                final Path name = entry.getFileName();
                final Path child = relative.resolve(name);
                final BasicFileAttributes attributes = directory
                        .getFileAttributeView(name, BasicFileAttributeView.class,
                                LinkOption.NOFOLLOW_LINKS).readAttributes();
                if (relative.toString().isEmpty()
                        && name.toString().equals(MARKER)) {
                    continue;
                }
                // A symlink reads as a non-directory under no-follow, so it is deleted as a link
                // and never opened.
                if (attributes.isDirectory()) {
                    // The hook receives the absolute child path before the child is opened.
                    beforeOpen.accept(root.resolve(child));
                    try (SecureDirectoryStream<Path> nested = directory
                            .newDirectoryStream(name, LinkOption.NOFOLLOW_LINKS)) {
                        eraseSecure(nested, root, child, retainTranscripts,
                                beforeOpen, budget);
                    }
                    try {
                        directory.deleteDirectory(name);
                    } catch (final DirectoryNotEmptyException notEmpty) {
                        if (!retainTranscripts) {
                            throw notEmpty;
                        }
                    }
                } else if (!transcript(child, name, attributes, retainTranscripts)) {
                    directory.deleteFile(name);
                }
            }
        } catch (final DirectoryIteratorException failure) {
            // Failures are reported as IOException, so preserve the
            // stream traversal cause instead of exposing its runtime
            // wrapper.
            throw failure.getCause();
        }
    }
}
