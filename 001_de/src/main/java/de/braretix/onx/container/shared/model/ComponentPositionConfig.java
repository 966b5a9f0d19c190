package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * Where one component sits on an entity's page.
 */
public final class ComponentPositionConfig implements Serializable {

  /**
   * Java serialization compares this on reading; keep it fixed across edits.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  ComponentPositionConfig() {
  }
}
