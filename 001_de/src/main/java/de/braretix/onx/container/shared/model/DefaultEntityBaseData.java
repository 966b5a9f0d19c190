package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * The base data the entity service proposes for a new entity.
 */
public final class DefaultEntityBaseData implements Serializable {

  /**
   * Java serialization compares this on reading; keep it fixed across edits.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  DefaultEntityBaseData() {
  }
}
