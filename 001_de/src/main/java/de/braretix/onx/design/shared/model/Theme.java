/*
 * A GWT-serializable value holding a theme's id and its attributes keyed by attribute type.
 */
package de.braretix.onx.design.shared.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * A design of the web app: its id and attributes.
 */
public class Theme implements Serializable {

  private static final long serialVersionUID = 1L;

  private ThemeId _id;
  private HashMap<ThemeAttributeType, ThemeAttribute> _attributes;

  /** For GWT serialization. */
  Theme() {
  }

  public Theme(@Nonnull final ThemeId id, @Nonnull final Map<ThemeAttributeType, ThemeAttribute> attributes) {
    _id = id;
    // The map is copied, so later changes to the caller's map, such as the EnumMap
    // ThemeReadDataService fills, do not reach the theme.
    _attributes = new HashMap<>(attributes);
  }

  @Nonnull
  public ThemeId getId() {
    return _id;
  }

  @CheckForNull
  public ThemeAttribute getAttribute(@Nonnull final ThemeAttributeType type) {
    // Null when the theme sets no value for the type.
    return _attributes.get(type);
  }
}
