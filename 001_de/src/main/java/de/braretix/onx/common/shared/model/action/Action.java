package de.braretix.onx.common.shared.model.action;

/**
 * Something a caller may or may not do; checked by the authorization contexts.
 */
public interface Action {

  /** True for the actions that only administrators hold. */
  boolean isAdministrative();
}
