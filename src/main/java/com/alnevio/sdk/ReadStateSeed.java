/*
 * Holds the file paths to seed in one of two forms: any number of paths whose mtime is read from
 * disk later, or exactly one path paired with an explicit epoch-millisecond mtime.
 * AlnevioSession.seedReadState walks readFiles() and calls explicitMtime for each path, reading
 * the on-disk time when that returns null.
 */
package com.alnevio.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Seeds runtime file read state. */
public final class ReadStateSeed {

  private final List<String> readFiles;
  private final String explicitPath;
  private final Long explicitMtime;

  /** Seeds each supplied path using its on-disk modification time. */
  public ReadStateSeed(List<String> readFiles) {
    if (readFiles == null) {
      throw new NullPointerException("readFiles");
    }
    for (String path : readFiles) {
      validatePath(path);
    }
    // Copies the caller's list, so later changes to it do not affect the seed; duplicate paths are
    // kept.
    this.readFiles = Collections.unmodifiableList(new ArrayList<String>(readFiles));
    this.explicitPath = null;
    this.explicitMtime = null;
  }

  private ReadStateSeed(String path, long mtime) {
    validatePath(path);
    this.readFiles = Collections.singletonList(path);
    this.explicitPath = path;
    this.explicitMtime = mtime;
  }

  /** Seeds exactly one absolute or relative path with an explicit epoch-millisecond mtime. */
  public static ReadStateSeed of(String path, long mtime) {
    return new ReadStateSeed(path, mtime);
  }

  public List<String> readFiles() {
    return readFiles;
  }

  Long explicitMtime(String path) {
    // Returns the mtime only for the exact path given to of; for list-built seeds explicitPath is
    // null, so every lookup gives null.
    return explicitPath != null && explicitPath.equals(path) ? explicitMtime : null;
  }

  private static void validatePath(String path) {
    if (path == null) {
      throw new NullPointerException("readFiles contains null");
    }
    // Only an empty string is rejected; whitespace-only paths are accepted.
    if (path.isEmpty()) {
      throw new IllegalArgumentException("read file path must not be empty");
    }
  }
}
