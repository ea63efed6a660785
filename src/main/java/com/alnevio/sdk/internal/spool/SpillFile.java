/*
 * Holds byte frames written back to back in one file, messages.spill, inside a directory made at
 * construction, and reads each back by offset and length. One lock guards all state, and
 * appendPosition is the logical end of the data. While writable, frames are appended or the file
 * is reset. Seal drops the read-write handle, so later reads open a read-only one. Delete or close
 * releases the handles and removes the file and its directory, after which every append, read,
 * reset or seal throws IOException.
 */
package com.alnevio.sdk.internal.spool;

import com.alnevio.sdk.internal.runtime.SecretMaterializer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

/** Append-only temporary spill file inside its own private directory. */
public class SpillFile implements Closeable {
    /**
     * Each create call builds a new SpillFile; defaultFactory places every one in the same parent
     * directory.
     */
    public interface Factory { SpillFile create() throws IOException; }

    private final File file;
    private final File privateDirectory;
    /**
     * The read-write handle until seal, then null until the first read opens a read-only handle;
     * null again after delete.
     */
    private RandomAccessFile io;
    /**
     * Holds a handle whose close threw during seal, so delete or close can retry closing it.
     */
    private RandomAccessFile failedClose;
    private final Object lock = new Object();
    /**
     * Offset of the next frame, equal to the bytes appended since the last reset: frames of 10 and
     * 4 bytes start at 0 and 10 and leave it at 14.
     */
    private long appendPosition;
    private boolean closed;
    private boolean sealed;

    public SpillFile(final File directory) throws IOException {
        final Path owned;
        try {
            owned = SecretMaterializer.createPrivateDirectory(
                    directory == null ? null : directory.toPath(), "alnevio-spool-");
        } catch (final RuntimeException failure) {
            throw new IOException("secure spill storage is unavailable", failure);
        }
        final Path data = owned.resolve("messages.spill");
        try {
            SecretMaterializer.createPrivateFile(data);
            io = new RandomAccessFile(data.toFile(), "rw");
        } catch (final IOException | RuntimeException | Error failure) {
            try {
                Files.deleteIfExists(data);
            } catch (final IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            try {
                Files.deleteIfExists(owned);
            } catch (final IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        this.file = data.toFile();
        this.privateDirectory = owned.toFile();
    }

    public static Factory defaultFactory(final File directory) {
        return new Factory() {
            @Override
            public SpillFile create() throws IOException {
                return new SpillFile(directory);
            }
        };
    }

    public final File file() { return file; }

    public final long size() { synchronized (lock) { return appendPosition; } }

    /** Append one frame and return its start offset. */
    public long append(final byte[] data) throws IOException {
        synchronized (lock) {
            ensureWritable();
            final long offset = appendPosition;
            // Reads before sealing share this handle and move its file pointer, so each append
            // seeks to the logical end first.
            io.seek(offset);
            try {
                io.write(data);
            } catch (final IOException failure) {
                try {
                    // After a partial write the position follows the real file length, so the next
                    // frame starts after any bytes that landed; if length also fails, the next
                    // append overwrites from the old offset.
                    appendPosition = io.length();
                } catch (final IOException lengthFailure) {
                    failure.addSuppressed(lengthFailure);
                }
                throw failure;
            }
            appendPosition = offset + data.length;
            return offset;
        }
    }

    /** Read the frame at the given offset; after sealing, the file is reopened read-only. */
    public byte[] read(final long offset, final int length) throws IOException {
        synchronized (lock) {
            ensureOpen();
            // Since closed was already checked, io is null here only after seal; the read-only
            // handle opened here is kept for later reads.
            if (io == null) {
                try {
                    io = new RandomAccessFile(file, "r");
                } catch (final SecurityException denied) {
                    throw new IOException("spill segment read was denied", denied);
                }
            }
            final byte[] data = new byte[length];
            io.seek(offset);
            // Throws EOFException when fewer than length bytes remain past offset.
            io.readFully(data);
            return data;
        }
    }

    /** Truncate to empty for reuse. */
    public void reset() throws IOException {
        synchronized (lock) {
            ensureWritable();
            io.setLength(0);
            appendPosition = 0;
        }
    }

    /**
     * Close the writable handle and forbid further writes; later reads open a read-only handle.
     * A handle whose close failed is kept for a later retry.
     */
    public void seal() throws IOException {
        synchronized (lock) {
            ensureOpen();
            if (!sealed) {
                try {
                    io.close();
                } catch (final IOException failure) {
                    failedClose = io;
                    throw failure;
                } finally {
                    io = null;
                    sealed = true;
                }
            }
        }
    }

    private void ensureWritable() throws IOException {
        ensureOpen();
        if (sealed) {
            throw new IOException("spill segment is sealed");
        }
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("spill file is closed: " + file);
        }
    }

    public void delete() throws IOException {
        synchronized (lock) {
            deleteLocked();
        }
    }

    private void deleteLocked() throws IOException {
        // Handles are closed before deleting, and the file before its directory, since a directory
        // must be empty to delete; a close that throws leaves closed false for a later retry.
        if (failedClose != null) {
            failedClose.close();
            failedClose = null;
        }
        if (!closed) {
            if (io != null) {
                io.close();
                io = null;
            }
            closed = true;
        }
        Files.deleteIfExists(file.toPath());
        Files.deleteIfExists(privateDirectory.toPath());
    }

    /**
     * Close the handles and delete the file and its directory; on failure, falls back to a
     * best-effort close and marks the file and directory for deletion at JVM exit.
     */
    @Override
    public void close() {
        synchronized (lock) {
            try {
                deleteLocked();
            } catch (final IOException | SecurityException ignored) {
                // Each handle is closed separately, and closed is set only once both are gone, so
                // a later delete can still retry.
                if (failedClose != null) {
                    try {
                        failedClose.close();
                        failedClose = null;
                    } catch (final IOException | SecurityException retryFailure) {
                        // Kept for a later delete or close retry.
                    }
                }
                if (io != null) {
                    try {
                        io.close();
                        io = null;
                    } catch (final IOException | SecurityException closeFailure) {
                        // Kept for a later delete or close retry.
                    }
                }
                if (failedClose == null && io == null) {
                    closed = true;
                }
                try {
                    // When the file stays, the directory is registered first because deleteOnExit
                    // removes entries in reverse order, deleting the file before its directory at
                    // exit.
                    if (!file.delete()) {
                        privateDirectory.deleteOnExit();
                        file.deleteOnExit();
                    }
                    if (!privateDirectory.delete()) {
                        privateDirectory.deleteOnExit();
                    }
                } catch (final SecurityException deleteDenied) {
                    // Best effort under close.
                }
            }
        }
    }
}
