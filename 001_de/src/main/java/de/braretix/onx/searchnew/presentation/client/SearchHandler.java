/*
 * Maps a search's parameters to and from a history token, and builds the results page for a token
 * that has been navigated to. tokenFor turns text and filter type into a token of one or two
 * parameters. createWidget reads those parameters back, fills in fixed defaults for everything
 * else, and hands them to the one SearchResultWidget that all instances share. The page title is
 * set only after the widget has been handed to the callback.
 */
package de.braretix.onx.searchnew.presentation.client;

import com.ellebex.toro.client.mediator.HistoryItemHandler;
import com.ellebex.toro.client.mediator.HistoryTokenState;
import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.client.mediator.PageTitleCallback;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.searchnew.presentation.client.ui.SearchResultWidget;
import de.braretix.onx.searchnew.shared.model.FilterType;
import de.braretix.onx.searchnew.shared.model.FilterTypes;
import de.braretix.onx.searchnew.shared.model.SearchContext;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SearchProviderId;
import de.braretix.onx.searchnew.shared.model.SortType;
import de.braretix.onx.searchnew.shared.model.StaticSearchFacetParameters;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The page of the search results: {@code search/<text>}, or {@code search/<text>/<entity type>}
 * for the entities of one type. The page's widget stays while the app runs, so coming back to the
 * same search shows its results where they were scrolled to.
 */
@ParametersAreNonnullByDefault
public final class SearchHandler extends HistoryItemHandler {

  /**
   * Static, so one result widget lives for the whole session. The first createWidget call builds
   * it, and later calls only give it new parameters, which keeps the scroll position and loaded
   * state of a returning search.
   */
  private static SearchResultWidget _widget;

  /**
   * Keeps no state; createWidget gets the client factory again on each call.
   */
  @SuppressWarnings("unused")
  public SearchHandler(final ClientFactory clientFactory) {
  }

  /** @return the token of the search's result page */
  @Nonnull
  public static String tokenFor(final SearchParameters parameters) {
    // A null text becomes "", so the token always has its text parameter.
    final String text = parameters.getText() == null ? "" : parameters.getText();
    final EntityType entityType = FilterTypes.TO_ENTITY_TYPE.apply(parameters.getFilterType());
    // Without an entity type the token has only the text; for example, text "foo" with an
    // entity-type filter of name "EVENT" gives a second parameter "EVENT".
    return entityType == null ? ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.SEARCH_TEXT, text)
        : ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.SEARCH_TEXT, text,
            entityType.getName());
  }

  @Override
  public void createWidget(final ClientFactory clientFactory, final HistoryTokenState state,
      final WidgetCreatedCallback callback, final PageTitleCallback titleCallback) {
    final List<?> params = state.getTokenIdAndParams().getParams();
    // No parameters, or a null first parameter, gives the empty search text.
    final String text = params.isEmpty() || params.get(0) == null ? "" : params.get(0).toString();
    // A missing, null or empty second parameter gives a null filter type, so results of all types
    // are shown.
    final FilterType filterType = params.size() > 1 && params.get(1) != null && !params.get(1).toString().isEmpty()
        ? FilterTypes.getByEntityType(new EntityType(params.get(1).toString())) : null;
    // Only text and filter type come from the token; context, sort, provider and facets always
    // start from these defaults.
    final SearchParameters parameters = new SearchParameters(text, filterType, SearchContext.ALL, null, null,
        SortType.RELEVANCE, null, SearchProviderId.JUCO_ID, StaticSearchFacetParameters.DEFAULT_FACETS);
    // On the first visit the widget is built from the parameters; afterwards it is reused and told
    // the new parameters.
    if (_widget == null) {
      _widget = new SearchResultWidget(clientFactory, parameters, null, null, null);
    } else {
      _widget.setSearchParameters(parameters);
    }
    callback.onWidgetCreated(_widget);
    titleCallback.setPageTitle(I18nMediator.SEARCH.searchResults());
  }
}
