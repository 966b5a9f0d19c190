package de.braretix.onx.common.shared.i18n;

/**
 * Common texts; each method is the key "BasicConstants.&lt;method&gt;" of the message bundle.
 */
public interface BasicConstants {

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

  String tags();

  String description();
}
