package de.braretix.onx.container.shared.model.db;

import java.io.Serializable;

/**
 * A kind of privacy setting of an entity, naming who may see one of its parts.
 */
public final class DBPrivacyType implements Serializable {

  /**
   * Java serialization compares this value; change it when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  DBPrivacyType() {
  }
}
