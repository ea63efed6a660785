package com.alnevio.sdk;

import java.util.Optional;

/** Selects one installed skill by name, with optional arguments. */
public final class SelectedSkill {

  private final String name;
  private final String arguments;

  /**
   * Blankness is checked after trimming, but the name is stored untrimmed.
   */
  private SelectedSkill(String name, String arguments) {
    if (name == null) {
      throw new NullPointerException("name");
    }
    if (name.trim().isEmpty()) {
      throw new IllegalArgumentException("skill name must not be empty");
    }
    this.name = name;
    this.arguments = arguments;
  }

  /** Selects an installed skill by name without supplying skill arguments. */
  public static SelectedSkill of(String name) {
    // No arguments: arguments() is empty, which is distinct from an empty string.
    return new SelectedSkill(name, null);
  }

  /** Selects an installed skill by name and explicit argument text. */
  public static SelectedSkill of(String name, String arguments) {
    // Explicit arguments must be non-null, but an empty string is allowed and kept.
    if (arguments == null) {
      throw new NullPointerException("arguments");
    }
    return new SelectedSkill(name, arguments);
  }

  public String name() {
    return name;
  }

  public Optional<String> arguments() {
    return Optional.ofNullable(arguments);
  }
}
