/*
 * Immutable outcome of a file rewind: whether rewinding is possible, the paths reported as
 * changed, and an optional error text.
 */
package com.alnevio.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** File rewind outcome returned by {@link AlnevioSession#rewindFiles}. */
public final class RewindFilesResult {

  private final boolean canRewind;
  private final List<String> filesChanged;
  private final String error;

  private RewindFilesResult(boolean canRewind, List<String> filesChanged, String error) {
    this.canRewind = canRewind;
    // Copies the list, so the caller's list can change later without affecting the result.
    this.filesChanged = Collections.unmodifiableList(new ArrayList<String>(filesChanged));
    this.error = error;
  }

  public static RewindFilesResult of(
      boolean canRewind, List<String> filesChanged, String error) {
    if (filesChanged == null) {
      throw new NullPointerException("filesChanged");
    }
    return new RewindFilesResult(canRewind, filesChanged, error);
  }

  public boolean canRewind() {
    return canRewind;
  }

  public List<String> filesChanged() {
    return filesChanged;
  }

  public Optional<String> error() {
    return Optional.ofNullable(error);
  }

  @Override
  public String toString() {
    // Prints only the number of changed files, not their names; for example, canRewind true with
    // two files and no error gives RewindFilesResult(canRewind=true, filesChanged=2).
    return "RewindFilesResult(canRewind="
        + canRewind
        + ", filesChanged="
        + filesChanged.size()
        + (error != null ? ", error=" + error : "")
        + ")";
  }
}
