/*
 * Stand-in for the GWT (client) side of Guava's com.google.common.base.Enums, which guava-gwt no
 * longer ships: the one member that the web app's client calls. It is a source file for the GWT
 * compiler only (guava-gwt's module com.google.common.base.Base takes every source of the package);
 * the server uses Guava's own class.
 */
package com.google.common.base;

/**
 * Looks up enum constants by name.
 */
public final class Enums {

  private Enums() {
  }

  /** The constant of the given name, or absent when the enum has none. */
  public static <T extends Enum<T>> Optional<T> getIfPresent(final Class<T> enumClass, final String value) {
    try {
      return Optional.of(Enum.valueOf(enumClass, value));
    } catch (IllegalArgumentException e) {
      return Optional.absent();
    }
  }
}
