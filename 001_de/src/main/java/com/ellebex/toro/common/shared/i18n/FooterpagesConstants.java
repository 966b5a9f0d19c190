package com.ellebex.toro.common.shared.i18n;

/**
 * Titles and texts of the info pages linked in the login page's footer; a blank title hides its
 * page. Each method is the key "FooterpagesConstants.&lt;method&gt;" of the message bundle.
 */
public interface FooterpagesConstants {

  /**
   * The titles are agb, datenschutz, impressum, hilfe, presse, uebertoro and
   * articlesOfAssociation; the text methods after each title belong to that page.
   */
  String agb();

  String agbTextPart1();

  String agbTextPart2();

  String agbTextPart3();

  String agbTextPart4();

  String agbTextPart5();

  String agbTextPart6();

  String agbTextPart7();

  String datenschutz();

  String datenschutzTextPart1();

  String datenschutzTextPart2();

  String datenschutzTextPart3();

  String datenschutzTextPart4();

  String impressum();

  String impressumText();

  String hilfe();

  String hilfeText();

  String presse();

  String presseText();

  String uebertoro();

  String uebertoroText();

  String uebertoroTextPart2();

  String uebertoroTextPart3();

  String articlesOfAssociation();

  String articlesOfAssociationText();
}
