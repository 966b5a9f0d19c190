package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * What an entity's teaser shows of it.
 */
public final class EntityTeaser implements Serializable {

  /**
   * Java serialization compares this on reading; keep it fixed across edits.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  EntityTeaser() {
  }
}
