package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * An entity's figures, as the entity service counts them.
 */
public final class EntityStatistics implements Serializable {

  /**
   * Java serialization compares this on reading; keep it fixed across edits.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  EntityStatistics() {
  }
}
