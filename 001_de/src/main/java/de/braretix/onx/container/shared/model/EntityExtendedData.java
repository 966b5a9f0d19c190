package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * An entity's extended data, its privacy settings among them.
 */
public final class EntityExtendedData implements Serializable {

  /**
   * Java serialization compares this on reading; keep it fixed across edits.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  EntityExtendedData() {
  }
}
