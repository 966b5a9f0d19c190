package de.braretix.onx.searchnew.presentation.shared;

import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.searchnew.shared.model.FederatedSearchResultEntry;
import de.braretix.onx.searchnew.shared.model.InvalidSearchFieldException;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SearchResult;
import de.braretix.onx.searchnew.shared.model.SearchTrackingAction;
import de.braretix.onx.searchnew.shared.model.SortType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * The search of the web app ({@code /rpc/search}): the federated index (Solr's core "common").
 */
@GWTRequestMapping("/search")
@ParametersAreNonnullByDefault
public interface SearchController extends RemoteService {

  /** Kept equal to the GWTRequestMapping value above. */
  String URL = "/search";

  /**
   * @return one page of the results that the caller may read
   * @param trackingId the id of the search for the learn-to-rank feedback; null for none
   */
  @Nonnull
  SearchResult<FederatedSearchResultEntry> search(SearchParameters parameters, int offset, int limit,
      @Nullable String trackingId) throws InvalidSearchFieldException;

  /** Hands what the user did with a result to the search's learn-to-rank. */
  void trackFeedback(String searchId, String compoundId, SearchTrackingAction action, SortType sortType);
}
