package com.ellebex.toro.common.shared.model;

/**
 * A service call failed; it reaches the client as an error.
 */
public class ServiceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so service methods need not declare it.
   */
  public ServiceException() {
  }

  public ServiceException(final String message) {
    super(message);
  }

  /**
   * Keeps the cause; the message becomes cause.toString().
   */
  public ServiceException(final Throwable cause) {
    super(cause);
  }
}
