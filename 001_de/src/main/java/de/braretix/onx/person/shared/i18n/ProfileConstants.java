package de.braretix.onx.person.shared.i18n;

/**
 * Texts of profiles; each method is the key "ProfileConstants.&lt;method&gt;" of the message
 * bundle.
 */
public interface ProfileConstants {

  String deletedUser();

  /** The link to a person's profile. */
  String profile();

  String editAccountSettings();

  String accountSettingsPersonalSettings();

  /** Shown when a person could not be deleted, such as for a wrong password. */
  String deletePersonFailed();
}
