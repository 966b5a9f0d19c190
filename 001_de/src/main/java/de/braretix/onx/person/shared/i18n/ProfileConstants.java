package de.braretix.onx.person.shared.i18n;

/**
 * Texts of profiles; each method is the key "ProfileConstants.&lt;method&gt;" of the message
 * bundle.
 */
public interface ProfileConstants {

  String deletedUser();
}
