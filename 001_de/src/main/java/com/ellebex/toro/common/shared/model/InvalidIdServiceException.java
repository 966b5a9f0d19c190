package com.ellebex.toro.common.shared.model;

/**
 * An id that names nothing the call can work on.
 */
public class InvalidIdServiceException extends ServiceException {

  private static final long serialVersionUID = 1L;

  /**
   * Takes only a message; no cause is kept.
   */
  public InvalidIdServiceException(final String message) {
    super(message);
  }
}
