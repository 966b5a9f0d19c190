package com.ellebex.toro.common.shared.i18n;

/**
 * Texts of the login pages; each method is the key "LoginConstants.&lt;method&gt;" of the message
 * bundle (see I18nService).
 */
public interface LoginConstants {

  /**
   * Each ...Title below has a matching ...Description for the same login error.
   */
  String toInternalLoginAfterFailedExternalLogin();

  String blockedUserTitle();

  String blockedUserDescription();

  String inactivateUserTitle();

  String inactivateUserDescription();

  String unknownUserTitle();

  /**
   * Takes the unknown account's objectGuid as its one argument.
   */
  String unknownUserDescription(String objectGuid);

  String otherLoginErrorTitle();

  String otherLoginErrorDescription();

  /** Link to the page that sends a new password. */
  String forgotPassword();

  /** Link to the page that sends the activation mail again. */
  String resendActivation();

  /** Button that registers the user with the current entity. */
  String register();
}
