/*
 * A modal popup with a message box, a send button and a cancel button. Sending asks the friends
 * controller over RPC to invite the given person with the typed text. Only a successful reply
 * closes the popup and runs the callback; on failure nothing here hides the popup, so the user can
 * send again or cancel.
 */
package de.braretix.onx.person.presentation.client.ui;

import com.ellebex.toro.client.mediator.Callback;
import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.client.ErrorHandlingAsyncCallback;
import com.github.gwtbootstrap.client.ui.Button;
import com.github.gwtbootstrap.client.ui.constants.ButtonType;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextArea;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.i18n.ProfileConstants;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A popup that invites a person to be the caller's contact, with an optional message; the callback
 * runs once the invitation is sent.
 */
@ParametersAreNonnullByDefault
public class InviteAsFriendWidget extends PopupPanel {

  private static final ProfileConstants PROFILE = I18nMediator.PROFILE;

  public InviteAsFriendWidget(final PersonId personId, final Callback onInvited) {
    // Not auto-hiding and modal, so a click outside neither closes the popup nor reaches the page;
    // the popup ends only through send or cancel.
    super(false, true);
    setGlassEnabled(true);
    addStyleName("invite-as-friend");
    final TextArea message = new TextArea();
    message.addStyleName("invite-as-friend-message");
    message.getElement().setAttribute("placeholder", PROFILE.invitationMessage());
    final Button send = new Button(PROFILE.sendInvitation());
    send.setType(ButtonType.PRIMARY);
    send.addStyleName("invite-as-friend-send");
    // The text is read at click time, so an empty box sends an empty string rather than null.
    send.addClickHandler(event -> ClientFactoryImpl.INSTANCE.personClientFactory().friendsController()
        .inviteAsFriend(personId, message.getValue(), new ErrorHandlingAsyncCallback<Void>() {
          @Override
          public void handleSuccess(@Nullable final Void result) {
            // This runs only on success, and cancel closes without calling onInvited, so the
            // callback means an invitation was really sent.
            hide();
            onInvited.call();
          }
        }));
    final Button cancel = new Button(PROFILE.cancel());
    cancel.addStyleName("invite-as-friend-cancel");
    cancel.addClickHandler(event -> hide());
    final FlowPanel panel = new FlowPanel();
    panel.add(message);
    panel.add(send);
    panel.add(cancel);
    setWidget(panel);
  }

  @Override
  public void show() {
    super.show();
    // Centering after show places the popup, by its rendered size, in the middle of the window.
    center();
  }
}
