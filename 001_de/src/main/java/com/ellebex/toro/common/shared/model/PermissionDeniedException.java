package com.ellebex.toro.common.shared.model;

/**
 * The caller may not do what was asked, or the thing asked for does not exist for it.
 */
public class PermissionDeniedException extends ServiceException {

  private static final long serialVersionUID = 1L;

  /**
   * Without a message, getMessage() returns null.
   */
  public PermissionDeniedException() {
  }

  public PermissionDeniedException(final String message) {
    super(message);
  }
}
