package de.braretix.onx.searchnew.shared.i18n;

/**
 * Texts of the search's result badges.
 */
public interface SearchResultConstants {

  String publicationDate();

  /**
   * Label for the fields in which the search matched a badge.
   */
  String foundIn();

  String articleContent();

  String toMicroblogPosting();

  String searchResults();
}
