package de.braretix.onx.person.business.model;

/**
 * The outcome of checking the key of a new-password link.
 */
public enum CheckResetPasswordKeyResult {
  /**
   * When several outcomes apply, the order of NewPasswordService's checks decides which one is
   * reported.
   */
  SUCCESS,
  ACCOUNT_BLOCKED,
  ACCOUNT_INEXISTENT,
  EXPIRED,
  INVALID
}
