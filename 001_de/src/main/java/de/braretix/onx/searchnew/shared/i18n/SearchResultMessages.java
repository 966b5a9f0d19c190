package de.braretix.onx.searchnew.shared.i18n;

/**
 * Texts of the search's result list ({0} the argument).
 */
public interface SearchResultMessages {

  String noResultWithSearchString(String escapedText);

  String noResultWithoutSearchString();

  String noResultWithFilterOrSubfilter();

  String unknownSearchFieldname(String fieldname);

  String singleResult();

  /**
   * For more than one result; singleResult covers exactly one.
   */
  String numberOfResultsPlural(int numberOfResults);
}
