/*
 * Safely unpacks a gzip-compressed tar or a ZIP runtime archive into an empty directory and
 * returns the normalized relative paths of the regular files it wrote. For ZIP, zipTypes first
 * reads the central directory by random access into a name-to-directory map, then extractZip
 * streams the local entries and removes each name from that map as it checks it. For tar,
 * extractTar reads 512-byte headers over the gzip stream and folds GNU long-name and PAX records
 * into the next real entry. Both paths share normalizeEntryPath, isRootPath, resolveInside and
 * check, and charge a running byte total against MAX_EXTRACTED_BYTES. markExecutable and
 * shareReadable adjust POSIX permissions on an installed tree.
 */
package com.alnevio.sdk.internal.runtime.managed;

import com.alnevio.sdk.RuntimeInstallException;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Bounded, safe extraction of the tgz/zip runtime archives.
 * Enforces: no symlink/hardlink/device/fifo/absolute/.. entries; paths resolved under the
 * destination (normalize + startsWith, every existing ancestor checked that it is not a
 * symlink); entry-count and extracted-byte budgets; cancellation at every read boundary.
 *
 * <p>The tgz decoder parses 512-byte tar blocks directly over the gzip stream. Only
 * regular files and directories are accepted; GNU long names and PAX path/size records
 * are honored, and all tar numeric fields are parsed with explicit octal/base-256 rules
 * under overflow checks.
 */
public final class ArchiveExtractor {

    /** Cap on the number of archive entries. */
    public static final int MAX_ENTRIES = 20000;
    /** Cap on total extracted payload bytes. */
    public static final long MAX_EXTRACTED_BYTES = 1024L * 1024 * 1024;
    /** Cancellation poll hook. */
    public interface Cancellation {
        /**
         * Polled through check before reads and between chunks; returning true aborts extraction
         * with InstallCancelledException, and a null Cancellation is never treated as cancelled.
         */
        boolean cancelled();
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ArchiveExtractor() {}

    /** Extract {@code archive} into {@code destination} (must be empty); returns regular-file entry names. */
    public static List<String> extract(Path archive, boolean isZip, Path destination, Cancellation cancel)
            throws IOException {
        // The absolute, normalized form is tested for a symlink before the directory may exist,
        // because createDirectories below would otherwise follow an existing link.
        Path root = destination.toAbsolutePath().normalize();
        // A non-canonical (symlinked) destination would make the entry containment checks
        // compare against the raw path while the filesystem lands writes at the target.
        if (Files.isSymbolicLink(root)) {
            throw new RuntimeInstallException("archive destination is a symbolic link");
        }
        // A no-op when root is already a directory; otherwise it creates root and any missing
        // parents.
        Files.createDirectories(root);
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new RuntimeInstallException("archive destination is not a regular directory");
        }
        // Resolving symlinked ancestors here makes the startsWith checks in resolveInside compare
        // against the same canonical path the filesystem writes to.
        root = root.toRealPath();
        // Extraction starts from an empty destination.
        try (DirectoryStream<Path> children = Files.newDirectoryStream(root)) {
            // Any child at all, hidden ones included, is rejected; the copy helpers open files
            // with CREATE_NEW, so a name that already exists would fail midway.
            if (children.iterator().hasNext()) {
                throw new RuntimeInstallException("archive destination must be empty");
            }
        }
        // Run before any streaming because it seeks within the file; the map is consumed and
        // emptied by extractZip, and it is null for tar.
        Map<String, Boolean> zipDeclaredDirs = isZip ? zipTypes(archive, cancel) : null;
        // One buffered stream feeds either decoder; closing the ZIP or gzip wrapper also closes
        // it.
        try (InputStream in = new BufferedInputStream(Files.newInputStream(archive), 64 * 1024)) {
            if (isZip) {
                try (ZipInputStream zip = new ZipInputStream(in)) {
                    return extractZip(zip, root, cancel, zipDeclaredDirs);
                }
            }
            try (GZIPInputStream gz = new GZIPInputStream(in, 64 * 1024)) {
                return extractTar(gz, root, cancel);
            }
        }
    }

    private static final int BLOCK = 512;

    /**
     * Each loop pass reads one header and either records metadata for the next entry or writes one
     * directory or file. The returned list holds the normalized names of regular files in archive
     * order, and directories are not included.
     */
    private static List<String> extractTar(InputStream in, Path root, Cancellation cancel) throws IOException {
        List<String> files = new ArrayList<>();
        byte[] header = new byte[BLOCK];
        // Counts declared sizes of metadata records, directories and files alike, so a directory
        // header with a non-zero size also uses budget.
        long total = 0;
        // Counts every non-zero header, including long-name and PAX records, against MAX_ENTRIES.
        int entries = 0;
        // pendingLongName and pendingPax apply only to the next non-metadata header and are then
        // cleared; globalPax lasts for the rest of the archive.
        String pendingLongName = null;
        Map<String, String> pendingPax = null;
        Map<String, String> globalPax = new HashMap<>();
        for (;;) {
            check(cancel);
            if (!readBlock(in, header)) {
                break; // EOF without end-of-archive marker; complete data may still have been read
            }
            // The first all-zero block stops the loop; a second zero block or trailing data after
            // it is never read.
            if (isZeroBlock(header)) {
                break; // end-of-archive marker
            }
            if (++entries > MAX_ENTRIES) {
                throw new RuntimeInstallException("archive has more than " + MAX_ENTRIES + " entries");
            }
            // Runs before any field is trusted, so a corrupt header fails here rather than in size
            // or type parsing.
            verifyChecksum(header);
            char type = (char) header[156];
            // Size field is 12 bytes at offset 124; the typeflag read above is at offset 156.
            long recordedSize = parseNumeric(header, 124, 12);
            if (recordedSize < 0) {
                throw new RuntimeInstallException("archive entry has a negative size");
            }
            long size = recordedSize;
            // Metadata records are charged against the budget before their content is read.
            if (type == 'L' || type == 'x' || type == 'g') {
                // Subtracting instead of adding avoids long overflow, since total never exceeds
                // the cap; for example, with total 1000 a size of MAX_EXTRACTED_BYTES - 999 is
                // rejected.
                if (size > MAX_EXTRACTED_BYTES - total) {
                    throw new RuntimeInstallException("archive expands beyond extraction budget");
                }
                total += size;
                // Also consumes the padding after the record, leaving the stream at the next
                // header.
                byte[] content = readSmallBytes(in, size, "tar metadata", cancel);
                if (type == 'L') {
                    // Trailing NUL bytes of the GNU long-name payload are dropped before decoding.
                    pendingLongName = decodeText(content);
                } else if (type == 'x') {
                    // Replaces rather than merges, so with two consecutive 'x' records only the
                    // later one applies.
                    pendingPax = parsePax(content);
                } else {
                    // An empty global value deletes the key and any other value overrides it;
                    // parsePax has already reduced the record to path and size.
                    for (Map.Entry<String, String> e : parsePax(content).entrySet()) {
                        if (e.getValue().isEmpty()) { globalPax.remove(e.getKey()); }
                        else { globalPax.put(e.getKey(), e.getValue()); }
                    }
                }
                continue;
            }
            // path/size from PAX records take precedence over the ustar fields.
            Map<String, String> effective = new HashMap<>(globalPax);
            if (pendingPax != null) {
                for (Map.Entry<String, String> e : pendingPax.entrySet()) {
                    if (e.getValue().isEmpty()) { effective.remove(e.getKey()); }
                    else { effective.put(e.getKey(), e.getValue()); }
                }
            }
            // Name precedence is PAX path, then GNU long name, then the ustar name with its
            // prefix.
            String name = effective.containsKey("path") ? effective.get("path")
                    : (pendingLongName != null ? pendingLongName : ustarName(header));
            // Cleared for every non-metadata entry, including ones that are later skipped or
            // rejected, so a long name never carries over to a later header.
            pendingLongName = null;
            pendingPax = null;
            // A PAX size replaces the header size both for the budget and for how many data bytes
            // are copied or skipped. Long.parseLong accepts a sign, so "-5" parses and is then
            // rejected by the check below.
            if (effective.containsKey("size")) {
                try {
                    size = Long.parseLong(effective.get("size"));
                } catch (NumberFormatException e) {
                    throw new RuntimeInstallException("archive pax header has a malformed size");
                }
            }
            if (size < 0 || size > MAX_EXTRACTED_BYTES - total) {
                throw new RuntimeInstallException("archive expands beyond " + MAX_EXTRACTED_BYTES + " bytes");
            }
            // total now includes this entry, which is why copyTarEntry receives total - size as
            // the bytes before it and repeats the same bound.
            total += size;
            switch (type) {
                // NUL and '0' are regular files and '5' is a directory; symlinks ('2'), hard links
                // ('1') and all other types fall to the default branch.
                case '\0', '0', '5' -> {
                    // Regular files must not claim a trailing-slash (directory-style) identity.
                    if (type != '5' && name.endsWith("/")) {
                        throw new RuntimeInstallException("regular tar file has a directory-style path");
                    }
                    // Null here means absolute, drive-prefixed, containing "..", containing NUL,
                    // or empty after "." and empty segments are dropped.
                    String normalized = normalizeEntryPath(name);
                    if (normalized == null) {
                        // GNU tar archives the "." root directory as "./"; it maps onto the
                        // destination itself and is skipped - any other identity is rejected.
                        if (type == '5' && isRootPath(name)) {
                            // Directory data and its padding are skipped so the stream stays
                            // aligned on the next header.
                            skip(in, size + padding(size), cancel);
                            continue;
                        }
                        throw new RuntimeInstallException("archive entry has an unsafe path: " + describe(name));
                    }
                    Path target = resolveInside(root, normalized);
                    if (type == '5') {
                        // createDirectories tolerates an existing directory, so repeated directory
                        // entries are accepted.
                        Files.createDirectories(target);
                        skip(in, size + padding(size), cancel);
                    } else {
                        // Parents are created even when the archive has no directory entries for
                        // them.
                        Files.createDirectories(target.getParent());
                        // Because the file is opened with CREATE_NEW, a second entry normalizing
                        // to the same name fails with FileAlreadyExistsException instead of
                        // overwriting.
                        copyTarEntry(in, size, target, total - size, cancel);
                        // The normalized relative name is recorded, not the raw archive name.
                        files.add(normalized);
                    }
                }
                // Links, devices, sparse files and every other entry type are rejected.
                default -> throw new RuntimeInstallException("archive contains a link or special/unsupported entry"
                        + " (type '" + type + "'): " + describe(name));
            }
        }
        return files;
    }

    /** Reads one 512-byte block; false on clean EOF at a block boundary, error on a short tail. */
    private static boolean readBlock(InputStream in, byte[] buffer) throws IOException {
        // read may return fewer bytes than requested, so the loop keeps reading until the full
        // block is filled or EOF is reached.
        int filled = 0;
        while (filled < buffer.length) {
            int n = in.read(buffer, filled, buffer.length - filled);
            if (n < 0) {
                if (filled == 0) {
                    return false; // lenient EOF before any end-of-archive marker
                }
                // EOF after part of a block means the header was cut off, which is always an
                // error.
                throw new EOFException("truncated tar header");
            }
            filled += n;
        }
        return true;
    }

    /**
     * Used only to spot the end-of-archive marker; one non-zero byte anywhere makes it a real
     * header.
     */
    private static boolean isZeroBlock(byte[] buffer) {
        for (byte b : buffer) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /** Verifies the ustar checksum under both signedness conventions. */
    private static void verifyChecksum(byte[] header) {
        // Checksum field is 8 bytes at offset 148; during summing those bytes count as spaces, as
        // the ustar rule requires.
        long recorded = parseNumeric(header, 148, 8);
        long unsigned = 0;
        long signed = 0;
        for (int i = 0; i < BLOCK; i++) {
            // Example: a header that is zero except for its checksum field sums to 8 × 32 = 256
            // under both conventions.
            int b = (i >= 148 && i < 156) ? ' ' : header[i];
            unsigned += b & 0xff;
            // The two sums differ only when bytes of 0x80 or more are present; byte 0xE9 adds 233
            // unsigned but -23 signed.
            signed += b;
        }
        if (recorded != unsigned && recorded != signed) {
            throw new RuntimeInstallException("archive header checksum mismatch");
        }
    }

    /**
     * Name is bytes 0 to 99; the 155-byte prefix at offset 345 is used only when the 5 bytes at
     * offset 257 read "ustar". For example, prefix "a/b" and name "c" give "a/b/c".
     */
    private static String ustarName(byte[] header) {
        String name = field(header, 0, 100);
        boolean ustar = "ustar".equals(field(header, 257, 5));
        if (ustar) {
            String prefix = field(header, 345, 155);
            if (!prefix.isEmpty()) {
                return prefix + "/" + name;
            }
        }
        return name;
    }

    /**
     * Reads up to the first NUL or the field limit, whichever comes first, and decodes as UTF-8.
     */
    private static String field(byte[] header, int offset, int length) {
        int end = offset;
        int limit = offset + length;
        while (end < limit && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    /** tar octal numeric field: leading spaces, octal digits, optional trailing NUL/space; base-256 when the high bit is set. */
    private static long parseNumeric(byte[] header, int offset, int length) {
        // A set high bit on the first byte selects base-256, otherwise the field is read as octal
        // text.
        if ((header[offset] & 0x80) != 0) {
            // GNU base-256 (big-endian) with a bounded width.
            long value = header[offset] & 0x7f;
            for (int i = 1; i < length; i++) {
                // Keeping value at most 2^55 - 1 before each 8-bit shift keeps the result under
                // 2^63; for example, a 12-byte field of 0x80, nine zero bytes, 0x01, 0x00 gives
                // 256.
                if (value > (1L << 55) - 1) {
                    throw new RuntimeInstallException("archive header numeric field overflows");
                }
                value = (value << 8) | (header[offset + i] & 0xff);
            }
            return value;
        }
        // Leading spaces and NULs are skipped, and the first space or NUL after a digit ends the
        // number; "00000001750 " gives 1000 and "0000644" gives 420.
        long value = 0;
        boolean seenDigit = false;
        for (int i = offset; i < offset + length; i++) {
            int b = header[i] & 0xff;
            if (b == 0 || b == ' ') {
                if (seenDigit) {
                    return value;
                }
                // A field made only of spaces and NULs yields 0.
                continue;
            }
            if (b < '0' || b > '7') {
                throw new RuntimeInstallException("archive header has a malformed numeric field");
            }
            seenDigit = true;
            // Each octal digit adds three bits to the value.
            value = (value << 3) | (b - '0');
            if (value < 0) {
                throw new RuntimeInstallException("archive header numeric field overflows");
            }
        }
        return value;
    }

    /** Bounded tar metadata read (long names/PAX records); a short read is always an error. */
    private static final long MAX_METADATA_BYTES = 64 * 1024;

    /**
     * Reads exactly length bytes and then the block padding; for length 30 it skips 482 more
     * bytes. The 64 KiB cap keeps the int cast exact.
     */
    private static byte[] readSmallBytes(InputStream in, long length, String kind, Cancellation cancel)
            throws IOException {
        if (length > MAX_METADATA_BYTES) {
            throw new RuntimeInstallException("archive " + kind + " exceeds " + (MAX_METADATA_BYTES / 1024) + " KiB");
        }
        byte[] buffer = new byte[(int) length];
        int filled = 0;
        while (filled < buffer.length) {
            int n = in.read(buffer, filled, buffer.length - filled);
            if (n < 0) {
                throw new EOFException("truncated " + kind);
            }
            filled += n;
        }
        skip(in, padding(length), cancel);
        return buffer;
    }

    /**
     * Only trailing NULs are trimmed; embedded NULs stay in the string and make normalizeEntryPath
     * reject the name.
     */
    private static String decodeText(byte[] value) {
        int trim = value.length;
        while (trim > 0 && value[trim - 1] == 0) {
            trim--;
        }
        return new String(value, 0, trim, StandardCharsets.UTF_8);
    }

    /** PAX records: "LEN key=value\n" — only path/size are kept. */
    private static Map<String, String> parsePax(byte[] data) {
        // Each record's decimal length covers the whole record, digits, space and newline
        // included; "17 path=bin/tool\n" is 17 bytes and yields key "path" with value "bin/tool".
        Map<String, String> out = new HashMap<>();
        int offset = 0;
        // Parsing stops at the end of the data or at NUL padding that starts where a record would
        // begin.
        while (offset < data.length && data[offset] != 0) {
            int space = offset;
            while (space < data.length && data[space] != ' ') {
                space++;
            }
            if (space >= data.length) {
                throw new RuntimeInstallException("archive pax header is malformed");
            }
            int length;
            try {
                // Integer.parseInt accepts a leading sign; a negative or too-small length fails
                // the bounds check below.
                length = Integer.parseInt(new String(data, offset, space - offset, StandardCharsets.US_ASCII));
            } catch (NumberFormatException e) {
                throw new RuntimeInstallException("archive pax header is malformed");
            }
            // The length must strictly exceed the bytes up to and including the separator
            // and stay within the buffer.
            if (length <= space - offset + 1 || length > data.length - offset) {
                throw new RuntimeInstallException("archive pax header is malformed");
            }
            int recordEnd = offset + length;
            // Drop the record's trailing newline.
            if (data[recordEnd - 1] == '\n') {
                recordEnd--;
            }
            // The key runs from after the space to the first '=', so the value itself may contain
            // '='.
            int equals = space + 1;
            while (equals < recordEnd && data[equals] != '=') {
                equals++;
            }
            if (equals >= recordEnd) {
                throw new RuntimeInstallException("archive pax header is malformed");
            }
            String key = new String(data, space + 1, equals - (space + 1), StandardCharsets.UTF_8);
            String value = new String(data, equals + 1, recordEnd - (equals + 1), StandardCharsets.UTF_8);
            // Keys other than path and size, such as mtime or linkpath, are parsed for structure
            // and then dropped.
            if ("path".equals(key) || "size".equals(key)) {
                out.put(key, value);
            }
            // Advances by the declared length, not by where the newline was found.
            offset += length;
        }
        return out;
    }

    /**
     * Bytes needed to reach the next 512-byte boundary: size 1000 gives 24, and size 1024 gives 0.
     */
    private static long padding(long size) {
        long rem = size % BLOCK;
        return rem == 0 ? 0 : BLOCK - rem;
    }

    /**
     * InputStream.skip may return 0 without being at EOF, so a read is used instead to tell EOF
     * apart from no progress.
     */
    private static void skip(InputStream in, long n, Cancellation cancel) throws IOException {
        long remaining = n;
        byte[] scratch = null;
        while (remaining > 0) {
            check(cancel);
            long skipped = in.skip(Math.min(64 * 1024, remaining));
            if (skipped <= 0) {
                // The scratch buffer is allocated once, at the first fallback, and later reads are
                // capped by its length.
                if (scratch == null) {
                    scratch = new byte[(int) Math.min(64 * 1024, remaining)];
                }
                int read = in.read(scratch, 0, (int) Math.min(scratch.length, remaining));
                if (read < 0) {
                    throw new EOFException("truncated archive entry");
                }
                skipped = read;
            }
            remaining -= skipped;
        }
    }

    /**
     * The total argument is the byte count before this entry; exactly size bytes are written, then
     * the padding is skipped.
     */
    private static long copyTarEntry(InputStream in, long size, Path target, long total, Cancellation cancel)
            throws IOException {
        if (size < 0 || size > MAX_EXTRACTED_BYTES - total) {
            throw new RuntimeInstallException("archive expands beyond " + MAX_EXTRACTED_BYTES + " bytes");
        }
        // CREATE_NEW with NOFOLLOW_LINKS fails if anything already exists at target, including a
        // symlink.
        try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[64 * 1024];
            long remaining = size;
            while (remaining > 0) {
                check(cancel);
                // Each read is capped at remaining so no bytes of the next header are consumed.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n < 0) {
                    throw new EOFException("truncated archive entry");
                }
                out.write(buffer, 0, n);
                remaining -= n;
            }
        }
        // Padding is skipped after the output closes, leaving the stream at the next header.
        skip(in, padding(size), cancel);
        return total + size;
    }

    /**
     * Used for ZIP, where the budget counts bytes actually inflated instead of a declared size;
     * the running total is threaded across entries and returned.
     */
    private static long copyEntry(InputStream in, Path target, long total, Cancellation cancel) throws IOException {
        try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // A chunk that pushes the total past the cap throws before it is written.
                check(cancel);
                total += n;
                if (total > MAX_EXTRACTED_BYTES) {
                    throw new RuntimeInstallException("archive expands beyond " + MAX_EXTRACTED_BYTES + " bytes");
                }
                out.write(buffer, 0, n);
            }
        }
        return total;
    }

    /** Normalizes an archive path; returns null when unsafe (absolute, drive, NUL, or escaping). */
    public static String normalizeEntryPath(String raw) {
        // Null input is treated like an unsafe path.
        if (raw == null) {
            return null;
        }
        // Backslashes count as separators, so Windows-style names are checked as well.
        String path = raw.replace('\\', '/');
        // Rejects a leading slash and drive prefixes such as "C:foo".
        if (path.startsWith("/") || path.matches("^[A-Za-z]:.*")) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        // Empty segments from "//" or a trailing slash and "." segments are dropped, so
        // "./bin//tool/" becomes "bin/tool". Any ".." makes it null, even "a/../b", which would
        // stay inside.
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment) || segment.indexOf('\0') >= 0) {
                return null;
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(segment);
        }
        // An empty result, for example from "./" or ".", returns null so callers can tell a
        // root-only name apart from a real entry.
        return out.length() == 0 ? null : out.toString();
    }

    /** True for a relative path made only of empty and "." segments, such as "./". */
    static boolean isRootPath(String raw) {
        // "./", "." and "" all return true, while "/./" returns false because it is absolute.
        if (raw == null || raw.replace('\\', '/').startsWith("/")) {
            return false;
        }
        for (String segment : raw.replace('\\', '/').split("/")) {
            if (!segment.isEmpty() && !".".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Path.startsWith compares whole components, so a sibling such as "rootx" does not match root;
     * this is a second check after normalizeEntryPath has already removed "..".
     */
    private static Path resolveInside(Path root, String normalized) {
        Path target = root.resolve(normalized).normalize();
        if (!target.startsWith(root)) {
            throw new RuntimeInstallException("archive entry escapes the destination: " + describe(normalized));
        }
        // Reject any existing symlink component between the root and the target.
        Path current = root;
        // Checks every component from root down to the target itself; isSymbolicLink does not
        // follow links, and components that do not exist yet are simply not links. For example, an
        // existing root/bin symlink rejects "bin/tool".
        for (Path component : root.relativize(target)) {
            current = current.resolve(component);
            if (Files.isSymbolicLink(current)) {
                throw new RuntimeInstallException("archive path contains a symbolic link");
            }
        }
        return target;
    }

    /** Marks a file {@code 0o755} on POSIX, with a best-effort executable bit elsewhere. */
    public static void markExecutable(Path path) throws IOException {
        // The POSIX branch replaces all permission bits with 0755 instead of adding execute. On
        // file stores that throw UnsupportedOperationException, execute is set for all users, and
        // a false return becomes an IOException.
        try {
            Set<PosixFilePermission> posix = PosixFilePermissions.fromString("rwxr-xr-x");
            Files.setPosixFilePermissions(path, posix);
        } catch (UnsupportedOperationException e) {
            if (!path.toFile().setExecutable(true, false)) {
                throw new IOException("cannot mark executable: " + path);
            }
        }
    }

    /**
     * Makes an install tree readable and traversable by other processes: directories
     * become {@code 0o755} and files {@code 0o644}, with the executable keeping its exec bits.
     */
    public static void shareReadable(Path root, Path executable) throws IOException {
        // Permissions are replaced, not merged; the executable gets the directory set, giving
        // 0755. It is matched with equals, so it must be given in the same form as the paths the
        // walk produces under root.
        Set<PosixFilePermission> dir = PosixFilePermissions.fromString("rwxr-xr-x");
        Set<PosixFilePermission> file = PosixFilePermissions.fromString("rw-r--r--");
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path directory,
                        BasicFileAttributes attributes) throws IOException {
                    Files.setPosixFilePermissions(directory, dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path entry,
                        BasicFileAttributes attributes) throws IOException {
                    // Every other visited file gets 0644.
                    Files.setPosixFilePermissions(entry, entry.equals(executable) ? dir : file);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX file systems are left unchanged.
        }
    }

    /**
     * Shared by both decoders and all copy and skip loops; a null hook disables cancellation.
     */
    private static void check(Cancellation cancel) {
        if (cancel != null && cancel.cancelled()) {
            throw new InstallCancelledException("runtime installation cancelled");
        }
    }

    /**
     * Reads the ZIP central directory into a name-to-directory map, used to cross-check the
     * local entries. Only single-disk, non-ZIP64 archives with a consistent end record, a
     * bounded entry count and a bounded name budget are accepted; Unix-host entries must be
     * regular files or directories matching their trailing-slash form.
     */
    static final long MAX_ZIP_NAME_BYTES = 1024 * 1024;

    /**
     * Returns raw central-directory names in archive order mapped to whether each ends with "/".
     * Sanity checks on counts, sizes and offsets happen before any name is trusted.
     */
    private static Map<String, Boolean> zipTypes(Path archive, Cancellation cancel) throws IOException {
        Map<String, Boolean> declared = new LinkedHashMap<>();
        try (RandomAccessFile file = new RandomAccessFile(archive.toFile(), "r")) {
            long length = file.length();
            // The end record may be followed by a comment of up to 64 KiB.
            byte[] tail = new byte[(int) Math.min(length, 22 + 0xffffL)];
            file.seek(length - tail.length);
            file.readFully(tail);
            int eocd = -1;
            // Scans backward so the last signature whose comment length reaches exactly the end of
            // the file wins; for a 1000-byte file with no comment, the match is at index 978
            // because 978 + 22 + 0 = 1000.
            for (int i = tail.length - 22; i >= 0; i--) {
                if (little(tail, i, 4) == 0x06054b50L
                        && i + 22 + little(tail, i + 20, 2) == tail.length) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new RuntimeInstallException("ZIP end record is missing");
            }
            // End-record offsets follow the ZIP format: disk numbers at 4 and 6, entries on this
            // disk at 8, total entries at 10, directory size at 12, directory offset at 16,
            // comment length at 20.
            long entries = little(tail, eocd + 10, 2);
            long directorySize = little(tail, eocd + 12, 4);
            long directoryOffset = little(tail, eocd + 16, 4);
            long directoryEnd = directoryOffset + directorySize;
            // 0xffffffff marks ZIP64. directoryEnd must equal the end record's absolute offset, so
            // the central directory must sit directly before it with no gap.
            if (little(tail, eocd + 4, 2) != 0 || little(tail, eocd + 6, 2) != 0
                    || little(tail, eocd + 8, 2) != entries
                    || entries > MAX_ENTRIES || directorySize == 0xffffffffL
                    || directoryOffset == 0xffffffffL || directoryEnd != length - tail.length + eocd) {
                throw new RuntimeInstallException("ZIP split/ZIP64 or invalid central directory is unsupported");
            }
            // Each central header has a 46-byte fixed part followed by the name, extra field and
            // comment.
            file.seek(directoryOffset);
            long nameBudget = 0;
            for (int i = 0; i < entries; i++) {
                check(cancel);
                byte[] header = new byte[46];
                file.readFully(header);
                if (little(header, 0, 4) != 0x02014b50L) {
                    throw new RuntimeInstallException("ZIP central directory header is invalid");
                }
                // Name, extra and comment lengths are at offsets 28, 30 and 32; the upper two
                // bytes of the external attributes, at offset 40, hold the Unix mode.
                int nameLength = (int) little(header, 28, 2);
                int extraLength = (int) little(header, 30, 2);
                int commentLength = (int) little(header, 32, 2);
                int mode = (int) little(header, 40, 2);
                // Uses the same subtract-first form as the tar budget, with a 1 MiB cap over all
                // names together.
                if (nameLength > MAX_ZIP_NAME_BYTES - nameBudget) {
                    throw new RuntimeInstallException("ZIP names exceed metadata budget");
                }
                nameBudget += nameLength;
                byte[] rawName = new byte[nameLength];
                file.readFully(rawName);
                String name = new String(rawName, StandardCharsets.UTF_8);
                boolean directory = name.endsWith("/");
                // The 0xf000 mask keeps the file-type bits: 0x8000 is a regular file, 0x4000 a
                // directory, and a mode of 0 is accepted as untyped.
                int fileType = mode & 0xf000;
                // header[5] is the host byte of version-made-by; only host 3 (Unix) has its mode
                // checked.
                if (((header[5] & 0xff) == 3) && ((fileType != 0 && fileType != 0x8000 && fileType != 0x4000)
                        || (fileType == 0x4000 && !directory)
                        || (fileType == 0x8000 && directory))) {
                    throw new RuntimeInstallException(
                            "ZIP contains a link, special file or inconsistent entry type");
                }
                // Duplicates are detected on raw names, so "a/b" and "./a/b" both pass here and
                // collide later through CREATE_NEW.
                if (declared.put(name, directory) != null) {
                    throw new RuntimeInstallException("ZIP contains duplicate central entries");
                }
                // Skips the extra field and comment, which must not run past the directory end.
                long next = file.getFilePointer() + extraLength + commentLength;
                if (next > directoryEnd) {
                    throw new RuntimeInstallException("ZIP central directory is truncated");
                }
                file.seek(next);
            }
            // The last entry must end exactly at the declared directory end, so leftover directory
            // bytes are rejected.
            if (file.getFilePointer() != directoryEnd) {
                throw new RuntimeInstallException("ZIP central directory size mismatch");
            }
        }
        return declared;
    }

    /**
     * Unsigned little-endian read; bytes 50 4b 05 06 give 0x06054b50, and four bytes always fit in
     * a long without a sign.
     */
    private static long little(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value |= (long) (bytes[offset + i] & 0xff) << (8 * i);
        }
        return value;
    }

    /**
     * Every local entry must have a central entry with the same name and directory flag. Because
     * remove consumes each name, a repeated local name finds null the second time and fails.
     */
    private static List<String> extractZip(ZipInputStream zip, Path root, Cancellation cancel,
                                           Map<String, Boolean> declaredDirectories) throws IOException {
        List<String> files = new ArrayList<>();
        long total = 0;
        int entries = 0;
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            check(cancel);
            if (++entries > MAX_ENTRIES) {
                throw new RuntimeInstallException("archive has more than " + MAX_ENTRIES + " entries");
            }
            // Mutates the map handed over from zipTypes, so it must be a fresh map for each call.
            Boolean expectedDirectory = declaredDirectories.remove(entry.getName());
            if (expectedDirectory == null || expectedDirectory != entry.isDirectory()) {
                throw new RuntimeInstallException("ZIP local/central entry type mismatch");
            }
            // A directory entry must carry no data.
            if (entry.isDirectory()) {
                check(cancel);
                // A single-byte read returns -1 when the directory entry holds no data.
                if (zip.read() != -1) {
                    throw new RuntimeInstallException("ZIP directory entry contains data");
                }
            }
            String normalized = normalizeEntryPath(entry.getName());
            if (normalized == null) {
                // Mirror of the tar "./" case: a root-only directory entry is skipped.
                if (entry.isDirectory() && isRootPath(entry.getName())) {
                    continue;
                }
                throw new RuntimeInstallException("archive entry has an unsafe path: " + describe(entry.getName()));
            }
            Path target = resolveInside(root, normalized);
            if (entry.isDirectory()) {
                Files.createDirectories(target);
                continue;
            }
            Files.createDirectories(target.getParent());
            // Directories add nothing to total; only inflated file bytes count.
            total = copyEntry(zip, target, total, cancel);
            files.add(normalized);
        }
        // Names left over were in the central directory but never appeared as local entries.
        if (!declaredDirectories.isEmpty()) {
            throw new RuntimeInstallException("ZIP central entries are missing local data");
        }
        return files;
    }

    /**
     * Builds a message-friendly form of an entry name.
     */
    private static String describe(String name) {
        if (name == null) {
            return "<null>";
        }
        // Names over 200 characters are clipped, and control characters are replaced with '?', so
        // "a\nb" appears as "a?b".
        String clipped = name.length() > 200 ? name.substring(0, 200) + "..." : name;
        return clipped.replaceAll("[\\p{Cntrl}]", "?");
    }
}
