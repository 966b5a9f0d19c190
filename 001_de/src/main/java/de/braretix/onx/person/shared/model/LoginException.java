package de.braretix.onx.person.shared.model;

/**
 * A failed sign-in, with the reason as a code.
 */
public class LoginException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** Why a sign-in failed. */
  public enum LoginErrorCode {
    /**
     * One code for both cases, so the caller never learns whether the name or the password was
     * wrong.
     */
    BAD_PASSWORD_OR_USERNAME,
    ACCOUNT_BLOCKED,
    ACCOUNT_NOT_ACTIVATED
  }
}
