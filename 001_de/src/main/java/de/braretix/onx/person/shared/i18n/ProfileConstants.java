package de.braretix.onx.person.shared.i18n;

/**
 * Texts of profiles; each method is the key "ProfileConstants.&lt;method&gt;" of the message
 * bundle.
 */
public interface ProfileConstants {

  String deletedUser();

  // the profile options
  String acceptInvitation();

  String activatePerson();

  String blockPerson();

  String contact();

  String deactivatePerson();

  String declineInvitation();

  String deletePerson();

  String editAccountSettings();

  String editProfile();

  String inviteAsContact();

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
