package de.braretix.onx.wiki.shared.i18n;

/**
 * Texts of the multi-wikis.
 */
public interface MultiWikiConstants {

  /**
   * The text that names a multi-wiki.
   */
  String multiWiki();
}
