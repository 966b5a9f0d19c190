/*
 * Runs a paged search for the current SearchParameters and shows the results as badges in an
 * infinite-scroll view under an optional search panel and a result header. The constructor builds
 * the header presenter, the scroll view and the paging presenter, then starts the first search.
 * The paging presenter pulls pages through the inner provider, which calls the search controller
 * and wraps each request in a SearchResultCallback; starting a newer request invalidates the older
 * callback so its late reply is dropped. Each accepted page is tracked, stored as the recent
 * result, broadcast when an external search provider is used, and pushed to the header and the
 * optional filter callback. setSearchParameters starts a new search only when forced, when the
 * parameters' token differs, or when the last search is older than six hours; otherwise it just
 * restores the scroll position.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.shared.i18n.SearchProviderConstants;
import com.ellebex.toro.common.shared.model.ServiceException;
import com.ellebex.toro.util.client.HostPropertiesMediator;
import com.ellebex.toro.util.client.LoggingUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientUUID;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.presentation.client.presenter.InfiniteScrollPagingPresenter;
import de.braretix.onx.common.presentation.client.ui.InfiniteScrollSearchViewImpl;
import de.braretix.onx.common.presentation.client.ui.PanelPagingWidgetProvider;
import de.braretix.onx.common.shared.model.HostPropertiesBean;
import de.braretix.onx.common.shared.model.ListAndCount;
import de.braretix.onx.components.presentation.client.ui.HolmesService;
import de.braretix.onx.container.presentation.client.SearchContextChangedEvent;
import de.braretix.onx.container.shared.model.SearchableId;
import de.braretix.onx.searchnew.presentation.client.SearchHandler;
import de.braretix.onx.searchnew.presentation.client.SearchProviderResultEvent;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.FederatedSearchResultEntry;
import de.braretix.onx.searchnew.shared.model.FederatedSearchResultEntryVisitor;
import de.braretix.onx.searchnew.shared.model.InvalidSearchFieldException;
import de.braretix.onx.searchnew.shared.model.LearnToRankToggleValue;
import de.braretix.onx.searchnew.shared.model.OpenSearchResultEntry;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SearchProviderCapabilities;
import de.braretix.onx.searchnew.shared.model.SearchResult;
import de.braretix.onx.searchnew.shared.model.SearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.SearchTrackingAction;
import de.braretix.onx.searchnew.shared.model.SortType;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A Widget to search for content.
 *
 */
@ParametersAreNonnullByDefault
public class SearchResultWidget extends Composite {

    /**
     * Delay in milliseconds before the Timer in setSearchParameters restores the scroll position
     * when the previous search is reused.
     */
    private static final int SCROLLTO_LAST_POSITION_TIMEOUT = 100;
    // six hours
    private static final int MAX_TIME_TO_LIVE_MILLIS = 21600000;

    /**
     * Source of the event manager, search factory, host properties, logger and tracking service
     * used throughout the widget.
     */
    protected final ClientFactory _clientFactory;
    /**
     * The parameters used to conduct the search.
     */
    protected SearchParameters _searchParameters;
    /**
     * Holds the view given to setSearchPanelView; initUI adds it before the result view, so it
     * sits above the results.
     */
    private final SimplePanel _searchPanelViewPanel = new SimplePanel();
    /**
     * Root panel wrapped by this composite in initWidget.
     */
    private final FlowPanel _contentPanel = new FlowPanel();
    /**
     * Read once when the widget is built; when true, each stored result is also fired as a
     * SearchProviderResultEvent.
     */
    private final boolean _useSearchProvider = HostPropertiesMediator.getHostPropertiesBean().isUseExternalSearchProvider();
    /**
     * Pulls pages through the inner provider and renders them into _searchResultView, showing the
     * no-result widget passed to start when nothing comes back.
     */
    private final InfiniteScrollPagingPresenter<FederatedSearchResultEntry> _scrollPresenter;
    /**
     * Wraps the event manager so that onUnload can remove its handlers.
     */
    private final EventManager.EventManagerHelper _eventManagerHelper;
    /**
     * Passed on to the header presenter and to every badge factory.
     */
    private final boolean _hasParentColumn;
    private final boolean _hasContextSwitch;
    /**
     * Wraps the header presenter's view; its "voting-mode" style follows _votingMode.
     */
    private final InfiniteScrollSearchViewImpl _searchResultView;
    /**
     * Passed unchanged, possibly null, to every badge factory.
     */
    private final String _additionalOverlayStyleName;
    /**
     * Shows the result count and raises voting-mode toggles; it gets the parameters of each new
     * search.
     */
    private final SearchResultHeaderPresenter _searchResultHeaderPresenter;

    /**
     * The widget to show when no results are found (or if results cannot be
     * loaded).
     */
    private IsWidget _noDataWidget;
    /**
     * May be null; then filter support and result notifications are skipped in updateWidgetStates
     * and onSearchParametersChanged.
     */
    private SearchFilterCallback _searchFilterCallback;
    /**
     * Set in onLoad and removed in onUnload.
     */
    private HandlerRegistration _historyChangeHandler = null;
    /**
     * Time in milliseconds of the last initSearch call; setSearchParameters compares it with the
     * six-hour limit. The constructor already sets it through initSearch.
     */
    private long _lastSearchTime = 0;
    /**
     * Latest page accepted by a valid SearchResultCallback; null until the first page arrives.
     * Each later page, including further pages of the same search, replaces it.
     */
    private SearchResult<FederatedSearchResultEntry> _recentSearchResult = null;
    /**
     * Flipped by the header's toggle and reset to false when a search starts or its first page
     * arrives.
     */
    private boolean _votingMode;

    /**
     * Create a new search result widget instance with a parent column and
     * without a context switch.
     *
     * @param clientFactory the client factory
     * @param parameters the search parameters
     * @param searchFilterCallback the filter callback
     * @param customNoDataView the no data view
     * @param additionalOverlayStyleName the additional style for
     * {@link OverlayItemWidget}
     */
    public SearchResultWidget(
        final ClientFactory clientFactory,
        final SearchParameters parameters,
        @Nullable final SearchFilterCallback searchFilterCallback,
        @Nullable final IsWidget customNoDataView,
        @Nullable String additionalOverlayStyleName) {
        // Delegates with hasParentColumn true and hasContextSwitch false.
        this(clientFactory, parameters, searchFilterCallback, customNoDataView, true, false, additionalOverlayStyleName);
    }

    /**
     * Create a new search result widget instance.
     *
     * @param clientFactory the client factory
     * @param parameters the search parameters
     * @param searchFilterCallback the filter callback
     * @param customNoDataView the no data view
     * @param hasParentColumn <code>true</code> if there is a parent column
     * @param hasContextSwitch <code>true</code> if the result widget also
     * provides a widget to switch the location
     * @param additionalOverlayStyleName the additional style for
     * {@link OverlayItemWidget}
     */
    public SearchResultWidget(
        final ClientFactory clientFactory,
        final SearchParameters parameters,
        @Nullable final SearchFilterCallback searchFilterCallback,
        @Nullable final IsWidget customNoDataView,
        final boolean hasParentColumn,
        final boolean hasContextSwitch,
        final @Nullable String additionalOverlayStyleName) {
        _clientFactory = clientFactory;
        _additionalOverlayStyleName = additionalOverlayStyleName;
        _eventManagerHelper = new EventManager.EventManagerHelper(clientFactory.eventManager());

        _searchParameters = parameters;
        _noDataWidget = customNoDataView;
        _hasParentColumn = hasParentColumn;
        _hasContextSwitch = hasContextSwitch;
        _searchFilterCallback = searchFilterCallback;
        // The header presenter reads _clientFactory, the two flags and _searchParameters, so those
        // fields must be assigned first; the view wraps the header's view, and the paging
        // presenter needs the view, which fixes this order.
        _searchResultHeaderPresenter = createSearchResultHeaderPresenter();
        _searchResultView = new InfiniteScrollSearchViewImpl(_searchResultHeaderPresenter.getView());
        _scrollPresenter = new InfiniteScrollPagingPresenter<>(clientFactory, _searchResultView, new SearchResultPagingWidgetProvider());

        // initUI already starts the first search, so a request goes out while the widget is being
        // built, before initWidget.
        initUI();
        initWidget(_contentPanel);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.google.gwt.user.client.ui.Composite#onLoad()
     */
    @Override
    protected void onLoad() {
        // Each load registers a new history handler and the matching onUnload removes it, so
        // handlers do not pile up across attach and detach.
        super.onLoad();
        // Every history change signals a changed search context
        _historyChangeHandler = History.addValueChangeHandler(event -> _clientFactory.eventManager().handleEvent(SearchContextChangedEvent.INSTANCE));
    }

    /**
     * Order of adding sets the layout: search panel slot first, results below.
     */
    private void initUI() {
        _contentPanel.add(_searchPanelViewPanel);

        _contentPanel.add(_searchResultView);
        _searchResultView.addStyleName("search-result-container");

        initSearch();
    }

    /**
     * Keeps the flag and the CSS class on the result view in step.
     */
    private void setVotingMode(final boolean votingMode) {
        _votingMode = votingMode;

        _searchResultView.setStyleName("voting-mode", _votingMode);
    }

    /**
     * The style is added after super.initWidget because a Composite has no element until its
     * wrapped widget is set.
     */
    @Override
    protected void initWidget(final Widget widget) {
        super.initWidget(widget);
        addStyleName("search-result-widget");
    }

    /**
     * Replaces any search panel view set before.
     */
    protected void setSearchPanelView(final SearchPanelView searchPanelView) {
        _searchPanelViewPanel.setWidget(searchPanelView);
    }

    /**
     * The toggle handler flips the current flag rather than receiving a value, and the header is
     * seeded with the initial parameters.
     */
    @Nonnull
    private SearchResultHeaderPresenter createSearchResultHeaderPresenter() {
        final SearchResultHeaderPresenter searchResultHeaderPresenter = new SearchResultHeaderPresenter(_clientFactory, _hasParentColumn, _hasContextSwitch);
        searchResultHeaderPresenter.addVotingModeChangeHandler(() -> setVotingMode(!_votingMode));
        searchResultHeaderPresenter.update(_searchParameters);
        return searchResultHeaderPresenter;
    }

    /**
     * Re-applies the last result right away, so the new callback learns filter support and current
     * results without a new search; the result event is fired again as well.
     */
    public void setSearchFilterCallback(final SearchFilterCallback searchFilterCallback) {
        _searchFilterCallback = searchFilterCallback;
        rerenderRecentSearchResult();
    }

    /**
     * Start a new search.
     */
    private void initSearch() {
        // Clears the force flag so that the next setSearchParameters call does not start the same
        // search a second time.
        _clientFactory.searchFactory().getAndSetForceNewSearch(false);
        _scrollPresenter.start(getNoResultWidget());
        setVotingMode(false);
        _lastSearchTime = System.currentTimeMillis();
    }

    /**
     * Tracking runs before the page reaches the pager, so any exception is caught and logged to
     * keep a tracking failure from blocking the results.
     */
    private void trackSearch(@Nonnull final SearchTrackingInfo searchTrackingInfo) {
        try {
            final HolmesService holmes = _clientFactory.getHolmes();
            holmes.track(searchTrackingInfo
                .addTrackingPayloadData(holmes.createPayload("SEARCH"),
                    SearchTrackingAction.USER_PERFORM_SEARCH, null));
        } catch (final Exception e) {
            _clientFactory.clientLogger().error(this, e.getMessage());
        }
    }

    /**
     * Feeds the paging presenter: it fetches pages from the search controller and turns each entry
     * into a badge widget.
     */
    @ParametersAreNonnullByDefault
    private final class SearchResultPagingWidgetProvider implements PanelPagingWidgetProvider<FederatedSearchResultEntry> {

        /**
         * The only callback still allowed to deliver results; replaced with every request.
         */
        private SearchResultCallback _currentCallback;
        /**
         * Tracking info of the last page received, handed to each badge created afterwards.
         */
        private SearchTrackingInfo _searchTrackingInfo;
        private String _searchTrackingId;
        private String _previousSearchTrackingId;

        /**
         * @see PanelPagingWidgetProvider#createItemWidget(Object, int, boolean, boolean)
         */
        @Override
        public Widget createItemWidget(
            final FederatedSearchResultEntry data,
            final int index,
            final boolean firstItemOfPage,
            final boolean lastItemOfPage) {

            // getBadge may return null, for example when the badge model's visit yields no widget;
            // that case is raised as a ServiceException.
            final Widget badge = getBadge(data, firstItemOfPage, lastItemOfPage, _searchTrackingInfo);
            if (badge == null) {
                throw new ServiceException("Could not create SearchResultBadge for " + data);
            }
            return badge;
        }

        /**
         * Invalidating the previous callback means a slow reply to a superseded request is ignored
         * and cannot overwrite newer results.
         */
        private SearchResultCallback newSearchResultCallback(final AsyncCallback<ListAndCount<FederatedSearchResultEntry>> callback) {
            if (_currentCallback != null) {
                _currentCallback.invalidate();
            }

            _currentCallback = new SearchResultCallback(callback);
            return _currentCallback;
        }

        @Override
        public void getListAndCount(final int offset, final int limit, final AsyncCallback<ListAndCount<FederatedSearchResultEntry>> callback) {
            final SearchResultCallback searchResultCallback = newSearchResultCallback(callback);
            // A new tracking id is made for a first page or when none exists yet; later pages
            // reuse it. Example: offset 0 gives id A with previous null, offset 20 keeps A, and a
            // new search at offset 0 sets previous to A and id to B.
            if ((offset == 0) || (_searchTrackingId == null)) {
                _previousSearchTrackingId = _searchTrackingId;
                _searchTrackingId = ClientUUID.generate();
            }
            _clientFactory.searchFactory().controller().search(_searchParameters, offset, limit, _searchTrackingId, new AsyncCallback<SearchResult<FederatedSearchResultEntry>>() {
                @Override
                public void onFailure(final Throwable caught) {
                    searchResultCallback.onFailure(caught);
                }

                @Override
                public void onSuccess(final SearchResult<FederatedSearchResultEntry> result) {
                    // Voting mode is reset only when a new result list starts, not when further
                    // pages are appended.
                    if (offset == 0) {
                        setVotingMode(false);
                    }
                    // Rebuilt for every page before searchResultCallback hands the page over,
                    // carrying this page's offset and ids.
                    _searchTrackingInfo = createSearchTrackingInfo(offset, result);
                    trackSearch(_searchTrackingInfo);
                    searchResultCallback.onSuccess(result);
                }
            });
        }

        @Nonnull
        private SearchTrackingInfo createSearchTrackingInfo(final int offset, final SearchResult<FederatedSearchResultEntry> result) {
            // Only badge-model entries have an id; open-search entries map to null and are
            // filtered out, so the list can be shorter than the page while the total count comes
            // from the result.
            final List<SearchableId> searchResults = result.getResults().stream()
                    .map(fsre -> fsre.invite(new FederatedSearchResultEntryVisitor<SearchableId>() {
                        @Override
                        public SearchableId visitSearchResultBadgeModel(final SearchResultBadgeModel<?, ?> badge) {
                            return badge.getId();
                        }

                        @Override
                        public SearchableId visitOpenSearchResultEntry(final OpenSearchResultEntry entry) {
                            return null;
                        }
                    }))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            return new SearchTrackingInfo(_searchTrackingId, _previousSearchTrackingId, _searchParameters, offset, searchResults, result.getNumberOfResults());
        }
    }

    /**
     * A custom widget wins; otherwise the message depends on whether there is text and whether the
     * default provider is used. Example: text "a<b" with the default provider gives
     * noResultWithSearchString("a&lt;b"); no text with another provider gives
     * emptyQueryNotSupported. Null text with hasText becomes "".
     */
    @Nonnull
    private IsWidget getNoResultWidget() {
        if (_noDataWidget != null) {
            return _noDataWidget;
        }

        final boolean hasText = _searchParameters.hasText();
        final boolean hasDefaultSearchProvider = _searchParameters.hasDefaultSearchProvider();
        final SearchProviderConstants providerMessages = _clientFactory.searchFactory().getProviderMessages(_searchParameters.getSearchProvider());

        final String text = hasText ? Strings.nullToEmpty(_searchParameters.getText()) : "";

        return hasText ? hasDefaultSearchProvider ? createHtmlMessagePanel(I18nMediator.SEARCH_MESSAGES.noResultWithSearchString(SafeHtmlUtils.htmlEscape(text)))
                : createHtmlMessagePanel(providerMessages.noResultsForProvider(_searchParameters.getSearchProvider(),
                    SafeHtmlUtils.htmlEscape(text)))
                : hasDefaultSearchProvider ? createHtmlMessagePanel(I18nMediator.SEARCH_MESSAGES.noResultWithoutSearchString())
                        : createHtmlMessagePanel(providerMessages.emptyQueryNotSupported(_searchParameters.getSearchProvider()));
    }

    /**
     * Callers pass text already escaped; a second line hints at active filters or subfilters when
     * they may have hidden results.
     */
    @Nonnull
    private IsWidget createHtmlMessagePanel(final String escapedHtmlMessage) {
        final Panel messagePanel = new FlowPanel();
        messagePanel.add(new HTML(escapedHtmlMessage));
        if (_searchParameters.hasFilterOrSubFilter()) {
            messagePanel.add(new HTML(I18nMediator.SEARCH_MESSAGES.noResultWithFilterOrSubfilter()));
        }
        return messagePanel;
    }

    /**
     * Create a widget for a search result determined by the correct
     * {@link SearchResultBadgeWidget}.
     *
     * @param badgeFactory the factory to create the widget
     * @param data the result data
     * @param first <code>true</code> if this is the first item
     * @param last <code>true</code> if this is the last item
     * @return the correctly configures widget
     */
    @CheckForNull
    protected Widget getBadge(final SearchResultBadgeWidgetFactory badgeFactory,
            final FederatedSearchResultEntry data, final boolean first, final boolean last) {
        // Open-search entries get an OpenSearchResultEntryWidget with the provider's messages;
        // badge models are rendered by the factory through their own visit.
        return data.invite(new FederatedSearchResultEntryVisitor<Widget>() {
            @Override
            public Widget visitOpenSearchResultEntry(final OpenSearchResultEntry entry) {
                final SearchProviderConstants providerMessages = _clientFactory.searchFactory().getProviderMessages(_searchParameters.getSearchProvider());

                return new OpenSearchResultEntryWidget(entry, providerMessages, first, last);
            }

            @Override
            public Widget visitSearchResultBadgeModel(final SearchResultBadgeModel<?, ?> badge) {
                return badge.visit(badgeFactory);
            }
        });
    }

    /**
     * Create a widget for a search result determined by the correct
     * {@link SearchResultBadgeWidget}.
     *
     * @param data the result data
     * @param first <code>true</code> if this is the first item
     * @param last <code>true</code> if this is the last item
     * @return the correctly configures widget
     */
    @CheckForNull
    protected Widget getBadge(
        final FederatedSearchResultEntry data,
        final boolean first,
        final boolean last,
        final @Nullable SearchTrackingInfo searchTrackingInfo) {

        // Voting is offered only when the host enables it, learn-to-rank is not DISABLED and the
        // sort is RELEVANCE. A new factory is built for each item, so current parameters are
        // always used.
        final HostPropertiesBean hostPropertiesBean = _clientFactory.getHostPropertiesBean();

        final boolean searchResultVotingEnabled = hostPropertiesBean.isSearchResultVotingEnabled()
            && hostPropertiesBean.getLearnToRankEnabled() != LearnToRankToggleValue.DISABLED;

        final SearchResultBadgeWidgetFactory badgeFactory = new SearchResultBadgeWidgetFactory(
            _clientFactory,
            _searchParameters.getSortType() == SortType.EXPIRATION_DATE,
            isDisplayEntityMemberInfo(),
            searchResultVotingEnabled && _searchParameters.getSortType() == SortType.RELEVANCE,
            _searchParameters.getText(),
            _hasParentColumn,
            _hasContextSwitch,
            searchTrackingInfo,
            _additionalOverlayStyleName);
        return getBadge(badgeFactory, data, first, last);
    }

    /**
     * Determine whether the default {@link EntityMemberSearchResultBadgeWidget}
     * should by default display additional information about the members of
     * {@link EntityMember} results.
     *
     * @return <code>true</code> if the member information should be shown.
     */
    protected boolean isDisplayEntityMemberInfo() {
        // Subclasses can override this to turn on member information; the default is off.
        return false;
    }

    /**
     * Adapts a SearchResult to the ListAndCount the pager expects and drops replies once
     * invalidated.
     */
    private class SearchResultCallback implements AsyncCallback<SearchResult<FederatedSearchResultEntry>> {
        private final AsyncCallback<ListAndCount<FederatedSearchResultEntry>> _callback;
        /**
         * flag will be set to false if it is invalid, because the search
         * result was received but the search result is not needed any longer
         * anymore.
         */
        private boolean _valid = true;

        SearchResultCallback(@Nonnull final AsyncCallback<ListAndCount<FederatedSearchResultEntry>> callback) {
            _callback = callback;
        }

        /**
         * In case, that we have already triggered a new request, calls to this
         * listener are invalid and should be ignored.
         */
        void invalidate() {
            // The flag is never set back, so both onFailure and onSuccess do nothing from now on.
            _valid = false;
        }

        @Override
        public void onFailure(final Throwable caught) {
            if (!_valid) {
                return;
            }
            // An unknown field name is shown as a message in the presenter instead of being passed
            // on as a failure; a null field name becomes "".
            if (caught instanceof InvalidSearchFieldException) {
                final InvalidSearchFieldException e = (InvalidSearchFieldException)caught;
                _scrollPresenter.showMessage(I18nMediator.SEARCH_MESSAGES.unknownSearchFieldname(MoreObjects.firstNonNull(e.getFieldname(), "")));
            } else {
                _callback.onFailure(caught);
            }
        }

        @Override
        public void onSuccess(final SearchResult<FederatedSearchResultEntry> result) {
            if (!_valid) {
                return;
            }
            LoggingUtil.debug(this, "Retrieving result from search: " + result);
            // Stored first so the header count, filter callback and event reflect this page before
            // the pager renders it.
            setRecentSearchResult(result);
            _callback.onSuccess(createPagerData(result));
        }

        @Nonnull
        private ListAndCount<FederatedSearchResultEntry> createPagerData(@Nonnull final SearchResult<FederatedSearchResultEntry> result) {
            // Example: 40 results reported with more available yields a count of 41, one more than
            // loaded.
            int numberOfResults = result.getNumberOfResults();
            if (result.hasMoreResults()) {
                // add 1 so that scrolling stays enabled while there are more results
                numberOfResults++;
            }
            return new ListAndCount<>(numberOfResults, result.getResults());
        }
    }

    /**
     * Fires the result event, then updates the header and filter callback; both use
     * _recentSearchResult.
     */
    private void rerenderRecentSearchResult() {
        dispatchSearchResultEvent();
        updateWidgetStates();
    }

    private void setRecentSearchResult(final SearchResult<FederatedSearchResultEntry> result) {
        _recentSearchResult = result;
        rerenderRecentSearchResult();
    }

    private void dispatchSearchResultEvent() {
        // Only fired when the host uses an external search provider and a result exists.
        if (_useSearchProvider && (_recentSearchResult != null)) {
            _clientFactory.eventManager().handleEvent(new SearchProviderResultEvent(_recentSearchResult));
        }
    }

    /**
     * Update the states of the widgets like the header.
     */
    private void updateWidgetStates() {
        // Does nothing before the first result. The count is always set; the filter callback
        // learns whether the provider supports sort and filters and gets the result only when it
        // does.
        if (_recentSearchResult != null) {
            final SearchProviderCapabilities cap = _recentSearchResult.getSearchProvider().getCapabilities();
            _searchResultHeaderPresenter.setResultCount(_recentSearchResult.getNumberOfResults());

            if (_searchFilterCallback == null) {
                return;
            }
            final boolean supported = cap.doesSupportSortAndFilters();
            _searchFilterCallback.setFilterSupported(supported);

            if (supported) {
                _searchFilterCallback.onSearchResult(_recentSearchResult);
            }
        }
    }

    /**
     * Change the widget that should be displayed if we have no data to show.
     *
     * @param widget the widget or <code>null</code> for default
     */
    public void setNoDataWidget(@Nullable final IsWidget widget) {
        // Takes effect when the next search starts, since initSearch hands the widget to the
        // presenter.
        _noDataWidget = widget;
    }

    /**
     * Sets the search parameters; no new search is started if the parameters
     * are equal to the ones before and the last search time is within the
     * allowed time range (from last search + {@link #MAX_TIME_TO_LIVE_MILLIS}
     * milliseconds to now). In this case only the last scroll position is
     * restored.
     *
     * @param searchParameters the search parameters
     */
    public void setSearchParameters(final SearchParameters searchParameters) {
        // Example: last search at time T and now T plus six hours plus 1 ms gives lastValidTime
        // T+1, which is after T, so a new search runs. The force flag is read and cleared here in
        // every case.
        final long now = System.currentTimeMillis();
        final long lastValidTime = now - MAX_TIME_TO_LIVE_MILLIS;
        final boolean forceNewSearch = _clientFactory.searchFactory().getAndSetForceNewSearch(false);
        if (forceNewSearch || !SearchHandler.tokenFor(searchParameters).equals(SearchHandler.tokenFor(_searchParameters)) || (_lastSearchTime < lastValidTime)) {
            // Stored before onSearchParametersChanged, because initSearch and the no-result widget
            // read this field.
            _searchParameters = searchParameters;
            onSearchParametersChanged();
            _searchResultHeaderPresenter.update(searchParameters);
        } else {
            // The parameters are treated as the same search: the new object is not stored, and the
            // scroll position is restored after a short delay.
            final Timer t = new Timer() {

                @Override
                public void run() {
                    _scrollPresenter.restoreScrollPosition();
                }

            };
            t.schedule(SCROLLTO_LAST_POSITION_TIMEOUT);
        }
    }

    /**
     * The filter callback sees the new parameters before the search starts.
     */
    private void onSearchParametersChanged() {
        if (_searchFilterCallback != null) {
            _searchFilterCallback.onSearchParametersChanged(_searchParameters);
        }
        initSearch();
    }

    /**
     * Get the parameters used for searching.
     *
     * @return the parameters
     */
    @Nonnull
    public SearchParameters getSearchParameters() {
        return _searchParameters;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.google.gwt.user.client.ui.Widget#onUnload()
     */
    @Override
    protected void onUnload() {
        // The null check covers an unload with no earlier load.
        super.onUnload();

        _eventManagerHelper.onUnloadRemoveHandlersFromManager();
        if (_historyChangeHandler != null) {
            _historyChangeHandler.removeHandler();
        }
    }
}
