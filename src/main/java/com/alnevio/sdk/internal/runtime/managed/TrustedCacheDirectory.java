/*
 * Checks that a runtime cache directory and the links on its path are owned and protected as
 * required, and can create it along with any missing parents. check() first creates the missing
 * parents top-down by recursion and gives the new directory rwxr-xr-x where POSIX is supported. It
 * then walks from the directory up to the root to vet links, and finally tests the real path with
 * PrivateDirectoryLease.pathCleanupTrusted. privateDirectory() adds a rule that no group or other
 * write bit may be set.
 */
package com.alnevio.sdk.internal.runtime.managed;

import com.alnevio.sdk.internal.runtime.PrivateDirectoryLease;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

/** Ownership validation for the runtime cache and its parents. */
final class TrustedCacheDirectory {
    private TrustedCacheDirectory() {
    }

    /**
     * Checks the directory and, when asked, creates it and its missing parents.
     * Returns the verified real path, or null if it is absent and not created.
     */
    static Path check(Path directory, boolean create) throws IOException {
        // The expected owner is the account named by the user.name system property.
        UserPrincipal owner = directory.getFileSystem()
                .getUserPrincipalLookupService()
                .lookupPrincipalByName(System.getProperty("user.name"));
        Path parent = directory.getParent();
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            // An absent directory with create false returns null and skips every check.
            if (!create) return null;
            if (parent == null) throw new IOException("cache has no trusted parent");
            // Each parent is created and fully checked before its child is made.
            check(parent, true);
            try {
                if (directory.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                    Set<PosixFilePermission> permissions =
                            PosixFilePermissions.fromString("rwxr-xr-x");
                    Files.createDirectory(directory,
                            PosixFilePermissions.asFileAttribute(permissions));
                    // The permissions are set again after creation, because the creation attribute
                    // can be narrowed by the umask. The read-back confirms the exact set.
                    Files.setPosixFilePermissions(directory, permissions);
                    if (!permissions.equals(Files.getPosixFilePermissions(directory,
                            LinkOption.NOFOLLOW_LINKS))) {
                        throw new IOException("cannot establish readable runtime cache permissions");
                    }
                } else {
                    Files.createDirectory(directory);
                }
            } catch (FileAlreadyExistsException ignored) {
                // A concurrent peer created it. Validate below.
            }
        }

        // The directory itself must not be a link. Ancestor aliases are accepted
        // only when owned by the user or root and their real parent is trusted.
        for (Path path = directory; path != null; path = path.getParent()) {
            if (Files.isSymbolicLink(path)) {
                UserPrincipal linkOwner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS);
                // Since && binds tighter than ||, the link is rejected if it is the directory
                // itself or if its owner is neither the user nor root.
                if (path.equals(directory)
                        || !owner.equals(linkOwner) && !"root".equals(linkOwner.getName())) {
                    throw new IOException("linked runtime cache directory");
                }
                if (path.getParent() == null
                        || !PrivateDirectoryLease.pathCleanupTrusted(
                                path.getParent().toRealPath(), owner)) {
                    throw new IOException("untrusted runtime cache alias");
                }
            }
        }
        // The real path is resolved only after the link walk, and that real path is what callers
        // receive.
        Path real = directory.toRealPath();
        if (!PrivateDirectoryLease.pathCleanupTrusted(real, owner)) {
            throw new IOException("untrusted runtime cache ownership or permissions");
        }
        return real;
    }

    static void privateDirectory(Path directory, boolean create) throws IOException {
        Path real = check(directory, create);
        // A null means the directory is absent and was not created, so there is nothing to check.
        if (real == null) return;
        // Write-bit checking only runs where a POSIX view exists. Elsewhere, check() is the only
        // test applied.
        if (Files.getFileAttributeView(real, PosixFileAttributeView.class) != null) {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(real);
            if (permissions.contains(PosixFilePermission.GROUP_WRITE)
                    || permissions.contains(PosixFilePermission.OTHERS_WRITE)) {
                throw new IOException("runtime cache is writable by other accounts");
            }
        }
    }
}
