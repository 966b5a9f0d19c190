package de.braretix.chat.api.service;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Result of a check whether a client version is supported.
 */
@ParametersAreNonnullByDefault
public class ClientVersionCheckResult {

  /**
   * A valid client version code check result - the client version is supported.
   */
  public static final ClientVersionCheckResult VALID_VERSION_CODE_CHECK_RESULT =
      new ClientVersionCheckResult(false, null);

  /**
   * True only when the platform minimum was not met; unknown platforms never set it.
   */
  private final boolean _versionCodeTooLow;

  /**
   * Null for a supported version; otherwise a text naming the found and minimum version codes.
   */
  private final String _errorMessage;

  /**
   * Creates a new instance.
   *
   * @param versionCodeTooLow whether the version code is too low
   * @param errorMessage      the error message describing what went wrong, iff there was a
   *                          problem. Set to `null` iff there was no problem, i.e. _not_ iff
   *                          {@code versionCodeTooLow} is {@code false}
   */
  public ClientVersionCheckResult(boolean versionCodeTooLow, @Nullable String errorMessage) {
    // No consistency between the two arguments is enforced here; callers pair true with a non-null
    // message.
    _versionCodeTooLow = versionCodeTooLow;
    _errorMessage = errorMessage;
  }

  /**
   * States whether the client version code is too low.
   *
   * @return whether the client version code is too low
   */
  public boolean isVersionCodeTooLow() {
    return _versionCodeTooLow;
  }

  /**
   * Returns an error message describing what went wrong.
   *
   * @return an error message describing what went wrong. `null` iff there was no problem, i.e. _not_
   * iff {@link #isVersionCodeTooLow()} is `false`
   */
  @CheckForNull
  public String getErrorMessage() {
    return _errorMessage;
  }
}
