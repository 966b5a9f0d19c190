/*
 * Contract between the search result header presenter and its widget. The view reports month-link
 * and voting-switcher clicks, and the presenter sets the result count, the month link and the
 * voting visibility.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.Callback;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.IsWidget;

import de.braretix.onx.searchnew.shared.model.FilterType;

import javax.annotation.Nullable;

public interface SearchResultHeaderView extends IsWidget, HasVisibility {

    public static interface Presenter {

        void onMonthViewClick();

        void onVotingSwitcherClick();

        HandlerRegistration addVotingModeChangeHandler(Callback handler);
    }

    void setResultCount(int numberOfResults);

    void showMonthLink(@Nullable FilterType filterType);

    void hideMonthLink();

    void setVotingEnabled(boolean enabled);

}
