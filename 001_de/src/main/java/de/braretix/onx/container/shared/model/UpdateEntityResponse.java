package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * The entity service's answer to a change of an entity.
 */
public final class UpdateEntityResponse implements Serializable {

  /**
   * It has no fields, so its arrival is the whole answer.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  UpdateEntityResponse() {
  }
}
