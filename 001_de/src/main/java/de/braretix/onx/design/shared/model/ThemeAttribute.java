package de.braretix.onx.design.shared.model;

import java.io.Serializable;

/**
 * One attribute of a theme: a colour or an image's file name.
 */
public class ThemeAttribute implements Serializable {

  private static final long serialVersionUID = 1L;

  private ThemeAttributeType _type;
  private String _value;

  /** For GWT serialization. */
  ThemeAttribute() {
  }

  /**
   * The meaning of value follows the type: a colour or an image file name, as type.accept tells.
   */
  public ThemeAttribute(final ThemeAttributeType type, final String value) {
    _type = type;
    _value = value;
  }

  public ThemeAttributeType getType() {
    return _type;
  }

  public String getValue() {
    return _value;
  }
}
