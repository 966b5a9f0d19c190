package de.braretix.onx.person.shared.i18n;

/**
 * The texts of the mail that confirms a new mail address (GWT Messages style; I18nService serves
 * them on the server).
 */
public interface NewMailMessages {

  String newMailSubject();

  /**
   * link is the confirmation address the new mail points to.
   */
  String newMailText(String link);
}
