package de.braretix.onx.searchnew.shared.model;

import java.util.List;

/**
 * One page of results of a search or suggestion.
 */
public interface SearchResult<T> {

  List<T> getResults();
}
