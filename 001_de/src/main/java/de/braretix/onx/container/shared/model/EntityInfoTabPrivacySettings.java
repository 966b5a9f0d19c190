package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * Which parts of an entity's info tab are visible to whom.
 */
public final class EntityInfoTabPrivacySettings implements Serializable {

  /**
   * Java serialization compares this on reading; keep it fixed across edits.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  EntityInfoTabPrivacySettings() {
  }
}
