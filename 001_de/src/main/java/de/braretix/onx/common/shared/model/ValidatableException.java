package de.braretix.onx.common.shared.model;

/**
 * A request that does not fit the data it changes.
 */
public class ValidatableException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * A checked exception that callers must handle or declare. The message describes the mismatch.
   */
  public ValidatableException(final String message) {
    super(message);
  }
}
