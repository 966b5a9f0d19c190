/*
 * Widget side of the search result header, built from a UiBinder template. It shows a localized
 * result count, a month-view link titled for the filter's entity type, and a voting switcher, and
 * forwards clicks on the link and the switcher to the presenter.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.github.gwtbootstrap.client.ui.base.IconAnchor;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.uibinder.client.UiTemplate;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.searchnew.shared.model.FilterType;
import de.braretix.onx.searchnew.shared.model.FilterTypes;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SearchResultHeaderViewImpl extends Composite implements SearchResultHeaderView {

    private static final SearchResultHeaderViewImplUIBinder UI_BINDER = GWT.create(SearchResultHeaderViewImplUIBinder.class);

    @UiField
    InlineLabel _countLabel;

    @UiField
    IconAnchor _monthViewLink;

    @UiField
    InlineLabel _parentColumn;

    @UiField
    SimplePanel _contextSwitchPanel;

    @UiField
    InlineLabel _votingSwitcher;

    private final SearchResultHeaderView.Presenter _presenter;

    public SearchResultHeaderViewImpl(final SearchResultHeaderView.Presenter presenter, final boolean hasParentColumn, final boolean hasContextSwitch) {
        _presenter = presenter;

        // The @UiField members are filled by this call, so the visibility calls must come after
        // it.
        initWidget(UI_BINDER.createAndBindUi(this));

        _parentColumn.setVisible(hasParentColumn);
        _contextSwitchPanel.setVisible(hasContextSwitch);
    }

    @Override
    public void setResultCount(final int numberOfResults) {
        // Exactly one result uses the singular message. Any other count, such as 0 or 25, uses the
        // plural message with that number.
        final String resultCount = numberOfResults == 1 ? I18nMediator.SEARCH_MESSAGES.singleResult() : I18nMediator.SEARCH_MESSAGES.numberOfResultsPlural(numberOfResults);
        _countLabel.setText(resultCount);
    }

    @Override
    public void showMonthLink(final FilterType filterType) {
        // The tooltip comes from the localized constants of the entity type the filter maps to.
        final EntityType entityType = FilterTypes.TO_ENTITY_TYPE.apply(filterType);
        _monthViewLink.setTitle(I18nMediator.getEntityConstantsByEntityType(entityType).monthViewLink());
        _monthViewLink.setVisible(true);
    }

    @Override
    public void hideMonthLink() {
        _monthViewLink.setVisible(false);
    }

    @UiHandler("_monthViewLink")
    void onMonthViewClick(final ClickEvent e) {
        _presenter.onMonthViewClick();
    }

    @Override
    public void setVotingEnabled(final boolean enabled) {
        // Only changes visibility; clicks on the switcher still reach onVotingSwitcherClick while
        // it is shown.
        _votingSwitcher.setVisible(enabled);
    }

    @UiHandler("_votingSwitcher")
    void onVotingSwitcherClick(final ClickEvent e) {
        _presenter.onVotingSwitcherClick();
    }

    @UiTemplate("templates/SearchResultHeaderViewImpl.ui.xml")
    interface SearchResultHeaderViewImplUIBinder extends
    UiBinder<Widget, SearchResultHeaderViewImpl> {
    }
}
