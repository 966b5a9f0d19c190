/*
 * Drives the header above a search result list. It creates its view through the search client
 * factory, and update() configures that view from the current search parameters. The stored
 * parameters are reused when the month link is clicked, to open a calendar dialog for the filtered
 * entity type. Clicks on the voting switcher are passed on to every callback registered through
 * addVotingModeChangeHandler.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.account.presentation.ui.LoginManagerImpl;
import com.ellebex.toro.client.mediator.Callback;
import com.google.gwt.event.shared.HandlerRegistration;

import de.braretix.onx.calendar.presentation.client.ui.CalendarViewDialogBox;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.shared.model.HostPropertiesBean;
import de.braretix.onx.common.shared.model.action.Actions;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.searchnew.shared.model.FilterType;
import de.braretix.onx.searchnew.shared.model.FilterTypes;
import de.braretix.onx.searchnew.shared.model.LearnToRankToggleValue;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SortType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class SearchResultHeaderPresenter implements SearchResultHeaderView.Presenter {

    private SearchParameters _searchParameters;
    private final ClientFactory _clientFactory;
    private final SearchResultHeaderView _view;
    private final Set<Callback> _votingModeChangeHandlers;

    public SearchResultHeaderPresenter(@Nonnull final ClientFactory clientFactory) {
        // Defaults to showing the parent column with no context switch.
        this(clientFactory, true, false);
    }

    public SearchResultHeaderPresenter(@Nonnull final ClientFactory clientFactory, final boolean hasParentColumn, final boolean hasContextSwitch) {
        _clientFactory = clientFactory;
        _votingModeChangeHandlers = new HashSet<>();
        _view = _clientFactory.searchFactory().createSearchResultHeaderView(this, hasParentColumn, hasContextSwitch);
    }

    @Override
    public void onMonthViewClick() {
        // Nothing happens until update has stored parameters, or when the filter type maps to no
        // entity type.
        if (_searchParameters == null) {
            return;
        }

        final EntityType entityType = FilterTypes.TO_ENTITY_TYPE.apply(_searchParameters.getFilterType());
        if (entityType == null) {
            return;
        }

        // The dialog allows creating entries only if the logged-in user may create entities of
        // this type, and it opens at the current date.
        final boolean creatingAllowed = LoginManagerImpl.getInstance().may(Actions.entityCreate(entityType));
        CalendarViewDialogBox.showCalendarViewDialogBox(_clientFactory, creatingAllowed, _searchParameters, new Date(), entityType, false);
    }

    @Nonnull
    public SearchResultHeaderView getView() {
        return _view;
    }

    void update(@Nonnull final SearchParameters searchParameters) {
        _searchParameters = searchParameters;

        final HostPropertiesBean hostPropertiesBean = _clientFactory.getHostPropertiesBean();
        // Voting is shown only when all three conditions hold: host voting is enabled,
        // learn-to-rank is not DISABLED, and results are sorted by relevance. Sorting any other
        // way hides it even when voting is enabled.
        _view.setVotingEnabled(hostPropertiesBean.isSearchResultVotingEnabled() && hostPropertiesBean.getLearnToRankEnabled() != LearnToRankToggleValue.DISABLED
                && searchParameters.getSortType() == SortType.RELEVANCE);

        // Without a default search provider, the whole header is hidden.
        _view.setVisible(_searchParameters.hasDefaultSearchProvider());
        final FilterType filterType = _searchParameters.getFilterType();

        if (ShowMonthLinkPredicate.INSTANCE.apply(filterType)) {
            _view.showMonthLink(filterType);
        } else {
            _view.hideMonthLink();
        }
    }

    void setResultCount(final int numberOfResults) {
        _view.setResultCount(numberOfResults);
    }

    @Override
    public void onVotingSwitcherClick() {
        // Handlers run in HashSet iteration order, which is unspecified.
        for (final Callback handler : _votingModeChangeHandlers) {
            handler.call();
        }
    }

    @Override
    public HandlerRegistration addVotingModeChangeHandler(final Callback handler) {
        // Because this is a set, registering the same callback twice keeps a single entry, and
        // removing it through either registration drops it.
        _votingModeChangeHandlers.add(handler);
        return new HandlerRegistration() {

            @Override
            public void removeHandler() {
                _votingModeChangeHandlers.remove(handler);
            }
        };
    }

}
