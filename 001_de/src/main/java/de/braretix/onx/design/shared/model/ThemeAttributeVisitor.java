package de.braretix.onx.design.shared.model;

/**
 * Tells the kinds of theme attributes apart.
 */
public interface ThemeAttributeVisitor<T> {

  /**
   * Each call to accept calls exactly one of these two methods.
   */
  T visitColor(ThemeAttributeType type);

  T visitImage(ThemeAttributeType type);
}
