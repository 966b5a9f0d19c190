package de.braretix.onx.person.presentation.client.ui;

import com.ellebex.toro.account.presentation.ui.StartPageHandler;
import com.ellebex.toro.client.mediator.Callback;
import com.ellebex.toro.common.presentation.client.ErrorHandlingAsyncCallback;
import com.google.gwt.user.client.History;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.i18n.ProfileConstants;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Deletes a person's account, then goes to the start page. (The profile options' part: the admin's
 * deletion, whose password is empty; the account settings bring the deletion with a password.)
 */
@ParametersAreNonnullByDefault
public class DeletePersonClickHandler implements Callback {

  private final PersonId _personId;

  public DeletePersonClickHandler(final PersonId personId, final EventManager eventManager,
      final ProfileConstants constants) {
    _personId = personId;
  }

  /** The password the caller gave for the deletion; empty for the admin's deletion. */
  @Nonnull
  protected String getPassword() {
    return "";
  }

  @Override
  public void call() {
    if (getPassword().isEmpty()) {
      ClientFactoryImpl.INSTANCE.personClientFactory().personController().deletePersonWithoutPassword(_personId,
          new ErrorHandlingAsyncCallback<Void>() {
            @Override
            public void handleSuccess(@Nullable final Void result) {
              History.newItem(StartPageHandler.token());
            }
          });
    }
  }
}
