package de.braretix.onx.person.presentation.client.ui;

import com.ellebex.toro.account.presentation.ui.LoginManagerImpl;
import com.ellebex.toro.account.presentation.ui.StartPageHandler;
import com.ellebex.toro.client.mediator.Callback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.presentation.client.PersonDeletedEvent;
import de.braretix.onx.person.shared.i18n.ProfileConstants;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Deletes the person with the password that {@link #getPassword()} gives (an empty one: the
 * administrator's deletion without password). Then it tells the client; users who deleted their
 * own account are signed out, others go to the start page.
 */
@ParametersAreNonnullByDefault
public abstract class DeletePersonClickHandler implements ClickHandler, Callback {

  private final PersonId _personId;
  private final EventManager _eventManager;
  private final ProfileConstants _profileConstants;

  public DeletePersonClickHandler(final PersonId personId, final EventManager eventManager,
      final ProfileConstants profileConstants) {
    _personId = personId;
    _eventManager = eventManager;
    _profileConstants = profileConstants;
  }

  /** The password of the person to delete; empty for the administrator's deletion. */
  @Nonnull
  protected abstract String getPassword();

  /** As a confirmation's callback (the profile options' deletion). */
  @Override
  public void call() {
    onClick(null);
  }

  @Override
  public void onClick(@Nullable final ClickEvent event) {
    // getPassword is read at click time, so the value of the moment is sent.
    ClientFactoryImpl.INSTANCE.personClientFactory().personController().deletePerson(_personId, getPassword(),
        new AsyncCallback<Void>() {
          @Override
          public void onSuccess(final Void result) {
            // Fired before any navigation, so listeners still run on the current page.
            _eventManager.handleEvent(new PersonDeletedEvent(_personId));
            if (_personId.equals(LoginManagerImpl.getInstance().getPersonId())) {
              // The user's own account is gone: a full page load of the logout path under the host
              // page's base URL ends the session.
              Window.Location.assign(GWT.getHostPageBaseURL() + "logout");
            } else {
              History.newItem(StartPageHandler.token());
            }
          }

          @Override
          public void onFailure(final Throwable caught) {
            // Only an alert; no event is fired and the page stays.
            Window.alert(_profileConstants.deletePersonFailed());
          }
        });
  }
}
