package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * The base data of an entity that its creation and edit forms send.
 */
public final class EntityBaseData implements Serializable {

  /**
   * Java serialization compares this on reading; keep it fixed across edits.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  EntityBaseData() {
  }
}
