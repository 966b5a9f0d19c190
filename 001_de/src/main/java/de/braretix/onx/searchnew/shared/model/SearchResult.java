package de.braretix.onx.searchnew.shared.model;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * One page of a search's results, with the number of all results and the provider that found them.
 */
public class SearchResult<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private ImmutableList<T> _results;
  private int _numberOfResults;
  private boolean _moreResults;
  /**
   * No constructor sets it, so every result made here reports JUCO_ID.
   */
  private SearchProviderId _searchProvider = SearchProviderId.JUCO_ID;

  /** For GWT serialization. */
  SearchResult() {
  }

  /** A single page that holds all results. */
  public SearchResult(final ImmutableList<T> results) {
    // The total is the list's size and no page follows; a list of 3 gives 3 results and no more.
    this(results, results.size(), false);
  }

  public SearchResult(final ImmutableList<T> results, final int numberOfResults, final boolean moreResults) {
    _results = results;
    _numberOfResults = numberOfResults;
    _moreResults = moreResults;
  }

  @Nonnull
  public ImmutableList<T> getResults() {
    return _results;
  }

  /** @return the number of all results, on all pages */
  public int getNumberOfResults() {
    return _numberOfResults;
  }

  /** @return whether pages after this one hold more results */
  public boolean hasMoreResults() {
    return _moreResults;
  }

  @Nonnull
  public SearchProviderId getSearchProvider() {
    return _searchProvider;
  }

  @Override
  public String toString() {
    // For example "42 results, 10 on this page".
    return _numberOfResults + " results, " + _results.size() + " on this page";
  }
}
