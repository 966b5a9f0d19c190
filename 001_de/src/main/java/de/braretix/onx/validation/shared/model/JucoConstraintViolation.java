package de.braretix.onx.validation.shared.model;

import java.io.Serializable;

/**
 * One rule that a form's data breaks, as the server's validation finds it.
 */
public final class JucoConstraintViolation implements Serializable {

  /**
   * The serialized form's version. Change it when the form changes incompatibly.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  JucoConstraintViolation() {
  }
}
