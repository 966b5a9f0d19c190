package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * What an entity's pages show of it, as the entity service answers it.
 */
public final class EntityDetails implements Serializable {

  /**
   * Java serialization compares this on reading; keep it fixed across edits.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  EntityDetails() {
  }
}
