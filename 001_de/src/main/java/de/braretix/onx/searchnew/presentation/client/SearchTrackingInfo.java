/*
 * Holds what one page of a search's results carries for tracking, and writes it into a tracking
 * payload when the user acts on a result. The fields are set once in the constructor.
 * addTrackingPayloadData flattens the result ids into a single string and adds the action, plus
 * the single result it concerns, to the payload it is given.
 */
package de.braretix.onx.searchnew.presentation.client;

import de.braretix.onx.components.presentation.client.ui.HolmesService.HolmesPayload;
import de.braretix.onx.container.shared.model.SearchableId;
import de.braretix.onx.searchnew.shared.model.CompoundIdStringUtil;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SearchTrackingAction;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * What the tracking of one page of a search tells: the search's id (and the one before), its
 * parameters, the page's offset, its results and the number of all results.
 */
@ParametersAreNonnullByDefault
public class SearchTrackingInfo {

  /**
   * Id of this search; sent as "searchId" with every tracked action.
   */
  private final String _searchId;
  /**
   * Id of the search before this one, or null; null is sent as "".
   */
  private final String _previousSearchId;
  private final SearchParameters _searchParameters;
  /**
   * Position of this page's first result within all results.
   */
  private final int _offset;
  /**
   * Only this page's results, in display order; they become the space-separated "results" value.
   */
  private final List<SearchableId> _results;
  /**
   * Number of results of the whole search, not just of this page.
   */
  private final int _numberOfResults;

  public SearchTrackingInfo(final String searchId, @Nullable final String previousSearchId,
      final SearchParameters searchParameters, final int offset, final List<SearchableId> results,
      final int numberOfResults) {
    _searchId = searchId;
    _previousSearchId = previousSearchId;
    _searchParameters = searchParameters;
    _offset = offset;
    _results = results;
    _numberOfResults = numberOfResults;
  }

  @Nonnull
  public String getSearchId() {
    return _searchId;
  }

  @Nonnull
  public SearchParameters getSearchParameters() {
    return _searchParameters;
  }

  /** @return the payload with this search, the action and the result it concerns (if any) */
  @Nonnull
  public HolmesPayload addTrackingPayloadData(final HolmesPayload payload, final SearchTrackingAction action,
      @Nullable final SearchableId result) {
    // Joins the compound id strings with single spaces and no leading space; for example ids a, b,
    // c give "a b c", and an empty page gives "".
    final StringBuilder results = new StringBuilder();
    for (SearchableId id : _results) {
      results.append(results.length() == 0 ? "" : " ").append(CompoundIdStringUtil.getCompoundIdSearchStringFromSearchableId(id));
    }
    // Null text is sent as "", while a null sort type becomes the string "null" through
    // String.valueOf.
    payload.set("action", action.name()).set("searchId", _searchId)
        .set("previousSearchId", _previousSearchId == null ? "" : _previousSearchId)
        .set("query", _searchParameters.getText() == null ? "" : _searchParameters.getText())
        .set("sortType", String.valueOf(_searchParameters.getSortType())).set("offset", _offset)
        .set("results", results.toString()).set("numberOfResults", _numberOfResults);
    // The "result" key is added only for actions on one result.
    if (result != null) {
      payload.set("result", CompoundIdStringUtil.getCompoundIdSearchStringFromSearchableId(result));
    }
    // Returns the payload it was given, not a new one.
    return payload;
  }
}
