package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.client.mediator.HistoryItemHandler;
import com.ellebex.toro.client.mediator.HistoryTokenState;
import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.client.mediator.PageTitleCallback;
import com.ellebex.toro.client.ui.FourOhFourWidget;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.presentation.client.ui.ReactProfileComponent;
import de.braretix.onx.person.presentation.client.ui.ReactProfileOptionView;
import de.braretix.onx.person.presentation.client.ui.presenter.ProfileOptionsPresenter;
import de.braretix.onx.person.shared.model.PersonDetailsModel;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The page of a person's profile ({@code profile/<personId>}): the people app's profile part and
 * the profile options; the 404 widget when the caller may not see the person.
 */
@ParametersAreNonnullByDefault
public final class ProfileDetailsHandler extends HistoryItemHandler {

  public static final ProfileDetailsHandler INSTANCE = new ProfileDetailsHandler();

  /**
   * No count: every option is checked again whenever the options are rebuilt after an answer (a
   * count fixes at the start which options there are). The view decides which show as buttons
   * besides the ellipsis dropdown.
   */
  static final int DEFAULT_VISIBLE_OPTIONS = 0;

  private ProfileDetailsHandler() {
  }

  /**
   * createWidget casts the first parameter to Long, so the declared parameter types must yield a
   * Long there.
   */
  @Override
  public String getParamTypes() {
    return "L";
  }

  @Override
  public void createWidget(final ClientFactory clientFactory, final HistoryTokenState state,
      final WidgetCreatedCallback callback, final PageTitleCallback titleCallback) {
    // A missing or non-numeric id fails here, before any request is made.
    final PersonId personId = new PersonId((Long) state.getTokenIdAndParams().getParams().get(0));
    clientFactory.personClientFactory().personController().getPersonDetailsModelById(personId,
        new AsyncCallback<PersonDetailsModel>() {
          @Override
          public void onSuccess(final PersonDetailsModel person) {
            final FlowPanel page = new FlowPanel();
            page.addStyleName("profile-details");
            page.add(new ReactProfileComponent(personId));
            // The options panel is put in the page before the presenter fills it, so it shows in
            // place.
            final FlowPanel options = new FlowPanel();
            options.addStyleName("profile-options");
            page.add(options);
            new ProfileOptionsPresenter(clientFactory, new ReactProfileOptionView(), person, person,
                I18nMediator.PROFILE, I18nMediator.PROFILE_MSG, DEFAULT_VISIBLE_OPTIONS).show(options);
            // The widget is handed over first, then the title is set from the loaded person.
            callback.onWidgetCreated(page);
            titleCallback.setPageTitle(person.getFullName());
          }

          @Override
          public void onFailure(final Throwable caught) {
            callback.onWidgetCreated(new FourOhFourWidget(ClientFactoryImpl.INSTANCE));
          }
        });
  }
}
