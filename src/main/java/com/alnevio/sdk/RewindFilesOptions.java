/*
 * Two shared immutable instances select either a real file rewind (defaults) or a dry run
 * (dryRun()), and the private constructor keeps these the only instances.
 */
package com.alnevio.sdk;

/** Controls whether {@code rewindFiles} performs a dry run. */
public final class RewindFilesOptions {

  private static final RewindFilesOptions DEFAULTS = new RewindFilesOptions(false);
  private static final RewindFilesOptions DRY_RUN = new RewindFilesOptions(true);
  private final boolean dryRun;

  private RewindFilesOptions(boolean dryRun) {
    this.dryRun = dryRun;
  }

  public static RewindFilesOptions defaults() {
    return DEFAULTS;
  }

  public static RewindFilesOptions dryRun() {
    return DRY_RUN;
  }

  public boolean isDryRun() {
    return dryRun;
  }
}
