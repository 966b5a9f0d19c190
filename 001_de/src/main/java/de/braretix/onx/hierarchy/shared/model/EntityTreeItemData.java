package de.braretix.onx.hierarchy.shared.model;

import java.io.Serializable;

/**
 * One node of an entity tree: an entity below its parent.
 */
public final class EntityTreeItemData implements Serializable {

  /**
   * Java serialization compares this value; change it when fields are added.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  EntityTreeItemData() {
  }
}
