package de.braretix.onx.person.shared.i18n;

/**
 * Texts of profiles with parameters; each method is the key "ProfileMessages.&lt;method&gt;" of
 * the message bundle.
 */
public interface ProfileMessages {

  /**
   * Each takes the affected person's full name; renaming a method renames its bundle key.
   */
  String deleteAccountQuestion(String fullName);

  String deactivateProfileQuestion(String fullName);

  String activateProfileQuestion(String fullName);

  String blockProfileQuestion(String fullName);

  String unblockProfileQuestion(String fullName);
}
