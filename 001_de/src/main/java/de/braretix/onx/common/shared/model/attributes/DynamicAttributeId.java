package de.braretix.onx.common.shared.model.attributes;

import java.io.Serializable;

/**
 * The id of an entity type's own (dynamic) attribute.
 */
public final class DynamicAttributeId implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Has no equals or hashCode, so two ids holding the same string are not equal.
   */
  private String _id;

  /** For GWT serialization. */
  DynamicAttributeId() {
  }

  public DynamicAttributeId(final String id) {
    _id = id;
  }

  public String getId() {
    return _id;
  }

  @Override
  public String toString() {
    return _id;
  }
}
