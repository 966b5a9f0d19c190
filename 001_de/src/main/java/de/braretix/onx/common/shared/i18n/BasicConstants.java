package de.braretix.onx.common.shared.i18n;

/**
 * Common texts; each method is the key "BasicConstants.&lt;method&gt;" of the message bundle.
 */
public interface BasicConstants {

  /**
   * Each text is looked up by its method name, so renaming a method needs the bundle key renamed
   * too.
   */
  String legalAgreementHeader();

  String legalAgreementText();

  String htmlLoadingTextHint();

  String hide();

  String confirm();

  String decline();

  /** Title of the button that collapses the left menu. */
  String hideMenu();

  /** Title of the button that opens the collapsed left menu. */
  String showMenu();

  // --- account settings ---

  String emailNotifications();

  String emailNotificationSettings();

  String emailNotificationsConcernMe();

  /** Label of the "concerns me" box when the chat mails have a box of their own. */
  String emailOtherNotifications();

  String emailChatNotifications();

  String userData();

  String logoutFromMobileDevices();

  String deleteAccount();

  /** Question when a tab switch would drop unsaved changes. */
  String unsavedChanges();

  /** Button that drops the unsaved changes. */
  String looseChanges();

  String back();

  String save();

  String cancel();

  String changeEmail();

  String newEmail();

  String newEmailSent();

  String changePassword();

  String currentPassword();

  String newPassword();

  String passwordChanged();

  /** How many mobile devices the person is signed in on. */
  String mobileDevicesCount(long count);

  String loggedOutFromMobileDevices();

  String deleteAccountHint();

  String password();

  String tags();

  String description();
}
