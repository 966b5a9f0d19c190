package de.braretix.onx.container.shared.model;

/**
 * The caller may not see the details of the entity asked for.
 */
public class EntityDetailsNotVisibleException extends RuntimeException {

  /**
   * getDetailsById declares this exception, so GWT RPC carries it to the client's onFailure.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  public EntityDetailsNotVisibleException() {
  }
}
