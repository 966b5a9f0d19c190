package de.braretix.onx.person.shared.i18n;

/**
 * Texts of profiles; each method is the key "ProfileConstants.&lt;method&gt;" of the message
 * bundle.
 */
public interface ProfileConstants {

  /**
   * Each method name is its bundle key, so renaming a method needs the same rename in every
   * bundle.
   */
  String deletedUser();

  /** The link to a person's profile. */
  String profile();

  String editAccountSettings();

  String accountSettingsPersonalSettings();

  /** Shown when a person could not be deleted, such as for a wrong password. */
  String deletePersonFailed();

  // the profile options
  String acceptInvitation();

  String activatePerson();

  String blockPerson();

  String contact();

  String deactivatePerson();

  String declineInvitation();

  String deletePerson();

  String editProfile();

  String inviteAsContact();

  /**
   * The two confirmation questions before removing a contact or withdrawing a contact request.
   */
  String reallyRemoveContact();

  String reallyRemoveContactRequest();

  String removeContactRequest();

  String startChat();

  String unblockPerson();

  /** The invitation dialog's hint for its message field. */
  String invitationMessage();

  /** The invitation dialog's send button. */
  String sendInvitation();

  /** The invitation dialog's cancel button. */
  String cancel();
}
