package com.alnevio.sdk.internal.runtime.managed;

import com.alnevio.sdk.RuntimeInstallException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Size plus streamed SHA-256 verification of runtime archives against the SDK lock.
 */
final class ArchiveVerifier {

    private static final int BUFFER = 64 * 1024;

    private ArchiveVerifier() {}

    /**
     * Copies {@code in} to {@code destination} streaming: the locked size is enforced DURING
     * the read (a response grown past the locked size aborts without writing the excess),
     * every read polls cancellation and the absolute {@code deadline} (nanoTime, 0 for none),
     * and {@code source} labels every failure.
     */
    static void copyVerified(InputStream in, RuntimeLockTable.Entry locked, Path destination,
                             ArchiveExtractor.Cancellation cancel, long deadline, String source) throws IOException {
        MessageDigest sha = sha256();
        long size = 0;
        // The default options create or truncate the destination. The digest covers exactly the
        // bytes written, so the file on disk matches the hash that is checked.
        try (OutputStream out = Files.newOutputStream(destination)) {
            byte[] buffer = new byte[BUFFER];
            int n;
            while (true) {
                checkActive(cancel, deadline, source);
                n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                size += n;
                // Checked before writing, so bytes past the locked size never reach the file.
                if (size > locked.size()) {
                    throw new RuntimeInstallException(
                            source + " exceeds the locked size of " + locked.size() + " bytes");
                }
                sha.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        }
        // Checked again after EOF, so cancellation or the deadline during the final read still
        // fails the copy.
        checkActive(cancel, deadline, source);
        // A short response is caught here; a long one is caught inside the loop.
        if (size != locked.size()) {
            throw new RuntimeInstallException(
                    source + " delivered " + size + " bytes, the SDK lock expects " + locked.size());
        }
        String digest = hex(sha.digest());
        // hex produces lowercase, so the locked value must also be lowercase hex to match.
        if (!digest.equals(locked.sha256())) {
            throw new RuntimeInstallException(
                    source + " has SHA-256 " + digest + ", the SDK lock expects " + locked.sha256());
        }
    }

    private static void checkActive(ArchiveExtractor.Cancellation cancel, long deadline, String source) {
        if (cancel != null && cancel.cancelled()) {
            throw new InstallCancelledException(source + " cancelled");
        }
        // Comparing the difference stays correct if nanoTime wraps. A deadline of 0 turns the
        // check off.
        if (deadline != 0 && System.nanoTime() - deadline >= 0) {
            throw new RuntimeInstallException(source + " exceeded its overall time budget");
        }
    }

    /** Returns a new SHA-256 digest. */
    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, then low nibble. Example: byte 0x0f gives "0f".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
