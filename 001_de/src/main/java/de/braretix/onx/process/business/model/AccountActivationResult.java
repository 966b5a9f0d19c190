package de.braretix.onx.process.business.model;

/**
 * The outcome of following an activation link.
 */
public enum AccountActivationResult {
  /**
   * The account is active and the person may sign in.
   */
  READY_FOR_LOGIN,
  ACCOUNT_BLOCKED,
  ERROR
}
