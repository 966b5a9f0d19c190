/*
 * Supplies the search's client code with its RPC proxy, provider texts and views. The proxy and
 * the texts are created with GWT.create on first use and cached in fields, so later calls share
 * one instance. Views are created anew on each call. The factory also holds a flag telling whether
 * the next search must run anew.
 */
package de.braretix.onx.searchnew.presentation.client;

import com.ellebex.toro.common.shared.i18n.SearchProviderConstants;
import com.ellebex.toro.common.shared.util.UrlUtil;
import com.google.gwt.core.client.GWT;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.searchnew.presentation.client.ui.SearchBadgeOverlayView;
import de.braretix.onx.searchnew.presentation.client.ui.SearchResultBadgeView;
import de.braretix.onx.searchnew.presentation.client.ui.SearchResultBadgeViewImpl;
import de.braretix.onx.searchnew.presentation.client.ui.SearchResultHeaderView;
import de.braretix.onx.searchnew.presentation.client.ui.SearchResultHeaderViewImpl;
import de.braretix.onx.searchnew.presentation.shared.SearchController;
import de.braretix.onx.searchnew.presentation.shared.SearchControllerAsync;
import de.braretix.onx.searchnew.shared.model.SearchProviderId;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The client factory of the search: its RPC, its views and texts.
 */
@ParametersAreNonnullByDefault
public class SearchClientFactory {

  /**
   * Stays null until the first controller() call.
   */
  private SearchControllerAsync _controller;
  private SearchProviderConstants _providerMessages;
  /**
   * False in a new factory until set through getAndSetForceNewSearch.
   */
  private boolean _forceNewSearch;

  /** @return the search's RPC ({@code /rpc/search}) */
  @Nonnull
  public SearchControllerAsync controller() {
    // The proxy's URL is set right after creation, before any caller receives it.
    if (_controller == null) {
      _controller = GWT.create(SearchController.class);
      UrlUtil.setRemoteServiceUrl(_controller, SearchController.URL);
    }
    return _controller;
  }

  /** @return whether the next search must run anew, and clears or sets that flag */
  public boolean getAndSetForceNewSearch(final boolean forceNewSearch) {
    // Swaps the flag: after a call with true, the next call with false returns true and clears it.
    final boolean previous = _forceNewSearch;
    _forceNewSearch = forceNewSearch;
    return previous;
  }

  /** @return the texts of the provider (the same for each provider of this web app) */
  @Nonnull
  @SuppressWarnings("unused")
  public SearchProviderConstants getProviderMessages(final SearchProviderId provider) {
    // The provider argument is ignored; the first call's instance serves every provider.
    if (_providerMessages == null) {
      _providerMessages = GWT.create(SearchProviderConstants.class);
    }
    return _providerMessages;
  }

  @Nonnull
  public SearchResultBadgeView getSearchResultBadgeView(final SearchResultBadgeView.Presenter presenter,
      final boolean withContextSwitch, final boolean displayVoting, @Nullable final String additionalOverlayStyleName) {
    // Badge views get the app-wide ClientFactoryImpl.INSTANCE, while header and overlay views are
    // built without it.
    return new SearchResultBadgeViewImpl(ClientFactoryImpl.INSTANCE, presenter, withContextSwitch, displayVoting,
        additionalOverlayStyleName);
  }

  @Nonnull
  public SearchResultHeaderView createSearchResultHeaderView(final SearchResultHeaderView.Presenter presenter,
      final boolean hasParentColumn, final boolean hasContextSwitch) {
    return new SearchResultHeaderViewImpl(presenter, hasParentColumn, hasContextSwitch);
  }

  @Nonnull
  public SearchBadgeOverlayView createSearchBadgeOverlayView(@Nullable final String additionalOverlayStyleName) {
    // The extra style name may be null.
    return new SearchBadgeOverlayView(additionalOverlayStyleName);
  }
}
