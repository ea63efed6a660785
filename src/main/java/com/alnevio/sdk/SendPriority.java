package com.alnevio.sdk;

/**
 * Host-controlled queue placement for one prompt.
 */
public enum SendPriority {
  /**
   * Declaration order fixes ordinal() and compareTo, so reordering these constants changes both.
   */
  NOW,
  NEXT,
  LATER;
}
