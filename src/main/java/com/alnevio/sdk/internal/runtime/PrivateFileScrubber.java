/*
 * Creates new files restricted to the owner, writes given bytes or a copied file into them, and
 * keeps each channel open so the same files can later be emptied and released. Every write goes
 * through create, which opens the file, checks it and records its channel in a shared list. erase
 * and close both walk that list. erase has to come before close, because close empties the list
 * and after that no further files can be created.
 */
package com.alnevio.sdk.internal.runtime;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

final class PrivateFileScrubber implements Closeable {
  /**
   * create refuses a new file once this many channels are held, so one scope never keeps more than
   * 64 open.
   */
  static final int MAX_FILES = 64;
  private final Opener opener;
  /**
   * Channels stay open after writing so that erase truncates exactly the files this scope opened.
   * They are owned here and released only by close.
   */
  private final List<FileChannel> originals = new ArrayList<FileChannel>();
  private boolean closed;

  PrivateFileScrubber() {
    // The default opener sets the rw------- permission at creation, so the file never exists with
    // wider access.
    this(new Opener() {
      public FileChannel open(Path file, java.util.Set<OpenOption> options) throws IOException {
        return FileChannel.open(file, options,
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
      }
    });
  }

  PrivateFileScrubber(Opener opener) {
    this.opener = opener;
  }

  void writeNew(Path file, byte[] content) throws IOException {
    FileChannel original = create(file);
    write(original, ByteBuffer.wrap(content));
  }

  /**
   * If reading fails partway, the partly written file stays registered, so erase can still empty
   * it.
   */
  void copyNew(Path source, Path file) throws IOException {
    FileChannel original = create(file);
    byte[] buffer = new byte[8192];
    try (InputStream input = Files.newInputStream(source)) {
      int count;
      while ((count = input.read(buffer)) != -1) {
        write(original, ByteBuffer.wrap(buffer, 0, count));
      }
    } finally {
      // Zeroing in finally clears the last 8192-byte chunk from memory even when a read throws.
      java.util.Arrays.fill(buffer, (byte) 0);
    }
  }

  private FileChannel create(Path file) throws IOException {
    // The closed check comes first, so a closed scope rejects a new file before any budget check
    // or file creation.
    if (closed) throw new IOException("private file scope is already closed");
    if (originals.size() >= MAX_FILES) throw new IOException("private file handle budget exceeded");
    java.util.Set<OpenOption> options = new java.util.HashSet<OpenOption>();
    // CREATE_NEW makes the open fail if the path already exists. Together with NOFOLLOW_LINKS,
    // this means an existing file or link is never written through.
    options.add(StandardOpenOption.CREATE_NEW);
    options.add(StandardOpenOption.WRITE);
    options.add(LinkOption.NOFOLLOW_LINKS);
    FileChannel original = opener.open(file, options);
    try {
      SecretMaterializer.securePrivatePermissions(file, false);
      // The path must be a regular file whose owner matches its parent directory's owner, or the
      // new file is rejected.
      if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
          || !Files.getOwner(file, LinkOption.NOFOLLOW_LINKS)
              .equals(Files.getOwner(file.getParent(), LinkOption.NOFOLLOW_LINKS))) {
        throw new IOException("private credential file identity or ownership is invalid");
      }
      // A channel is recorded only after all checks pass, so the list holds only verified files.
      originals.add(original);
      return original;
    } catch (IOException | RuntimeException | Error failure) {
      try {
        original.close();
      } catch (IOException closeFailure) {
        failure.addSuppressed(closeFailure);
      }
      try {
        Files.deleteIfExists(file);
      } catch (IOException | RuntimeException cleanupFailure) {
        failure.addSuppressed(cleanupFailure);
      }
      throw failure;
    }
  }

  /**
   * FileChannel.write may write fewer bytes than remain, so it loops until the buffer is drained.
   */
  private static void write(FileChannel original, ByteBuffer content) throws IOException {
    while (content.hasRemaining()) {
      original.write(content);
    }
  }

  void erase() throws IOException {
    IOException incomplete = null;
    // FileChannel is interruptible, so a pending interrupt would close it mid-erase. Clearing the
    // flag first lets truncate and force run, and the finally block restores it.
    boolean interrupted = Thread.interrupted();
    try {
      for (FileChannel original : originals) {
        try {
          // Each failing file is collected and the loop continues, so one bad file does not leave
          // the others unerased.
          original.truncate(0L);
          original.force(true);
        } catch (IOException failure) {
          if (incomplete == null) {
            incomplete = new IOException("private file erasure incomplete");
          }
          incomplete.addSuppressed(failure);
        } finally {
          interrupted |= Thread.interrupted();
        }
      }
    } finally {
      if (interrupted) Thread.currentThread().interrupt();
    }
    if (incomplete != null) {
      throw incomplete;
    }
  }

  @Override public void close() throws IOException {
    // A second call returns at once. The list is cleared even if a close fails, so a later erase
    // does nothing.
    if (closed) return;
    closed = true;
    IOException incomplete = null;
    try {
      for (FileChannel original : originals) {
        try {
          original.close();
        } catch (IOException failure) {
          if (incomplete == null) {
            incomplete = new IOException("private file handle close incomplete");
          }
          incomplete.addSuppressed(failure);
        }
      }
    } finally {
      originals.clear();
    }
    if (incomplete != null) {
      throw incomplete;
    }
  }

  interface Opener {
    FileChannel open(Path file, java.util.Set<OpenOption> options) throws IOException;
  }
}
