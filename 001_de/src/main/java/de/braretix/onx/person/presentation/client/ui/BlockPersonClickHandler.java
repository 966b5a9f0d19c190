/*
 * Runs as a callback. It opens a confirmation whose question matches the person's current blocked
 * state. Nothing is sent until the confirmation is accepted; then the person controller is asked
 * to set the opposite state. A successful answer refreshes the current history token, so the page
 * is rebuilt with the new state. Failures go to ErrorHandlingAsyncCallback's own handling.
 */
package de.braretix.onx.person.presentation.client.ui;

import com.ellebex.toro.client.mediator.Callback;
import com.ellebex.toro.client.ui.ConfirmPopup;
import com.ellebex.toro.common.presentation.client.ErrorHandlingAsyncCallback;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.person.shared.i18n.ProfileMessages;
import de.braretix.onx.person.shared.model.PersonTeaserModel;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Blocks a person who is not blocked, or unblocks a blocked one, once the caller confirms; then
 * shows the page again.
 */
@ParametersAreNonnullByDefault
public class BlockPersonClickHandler implements Callback {

  private final PersonTeaserModel _person;
  private final ProfileMessages _messages;

  public BlockPersonClickHandler(final PersonTeaserModel person, final ProfileMessages messages) {
    _person = person;
    _messages = messages;
  }

  @Override
  public void call() {
    // The direction is fixed when the popup opens, from the model passed to the constructor. The
    // model is not updated here, so only the refresh shows the new state.
    final boolean block = !_person.isBlocked();
    final ConfirmPopup popup = ConfirmPopup.makeConfirmPopup(block ? _messages.blockProfileQuestion(_person.getFullName())
        : _messages.unblockProfileQuestion(_person.getFullName()), true);
    popup.addOnAcceptClickHandler(event -> ClientFactoryImpl.INSTANCE.personClientFactory().personController()
        .setBlocked(_person.getId(), block, new ErrorHandlingAsyncCallback<Void>() {
          @Override
          public void handleSuccess(@Nullable final Void result) {
            ClientFactoryImpl.INSTANCE.historyManager().refreshCurrentToken();
          }
        }));
    popup.show();
  }
}
