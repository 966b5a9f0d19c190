/*
 * Asynchronous twin of SearchController for GWT's RPC: each method takes the server method's
 * arguments plus an AsyncCallback, returns nothing, and hands the result or the failure to that
 * callback.
 */
package de.braretix.onx.searchnew.presentation.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.searchnew.shared.model.FederatedSearchResultEntry;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SearchResult;
import de.braretix.onx.searchnew.shared.model.SearchTrackingAction;
import de.braretix.onx.searchnew.shared.model.SortType;

import javax.annotation.Nullable;

/**
 * The client side of {@link SearchController}.
 */
public interface SearchControllerAsync {

  /**
   * The page of results goes to the callback's onSuccess, and an InvalidSearchFieldException
   * thrown by the server goes to its onFailure.
   */
  void search(SearchParameters parameters, int offset, int limit, @Nullable String trackingId,
      AsyncCallback<SearchResult<FederatedSearchResultEntry>> callback);

  /**
   * The Void callback only reports whether the feedback call succeeded or failed.
   */
  void trackFeedback(String searchId, String compoundId, SearchTrackingAction action, SortType sortType,
      AsyncCallback<Void> callback);
}
