package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * An entity's badge together with the role a person has in it.
 */
public final class EntityBadgeWithRole implements Serializable {

  /**
   * Java serialization compares this on reading; keep it fixed across edits.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  EntityBadgeWithRole() {
  }
}
