package de.braretix.onx.person.presentation.client.ui.component;

import com.ellebex.toro.client.mediator.Callback;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.HasAttachHandlers;
import com.google.gwt.user.client.ui.IsWidget;

import de.braretix.onx.chat.shared.model.JabberPresence;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The view of a profile's options: each option is a link that calls its callback or goes to its
 * history token; an option annotated as extended is offered in the view's "more" part only.
 */
@ParametersAreNonnullByDefault
public interface ProfileOptionsView extends IsWidget {

  /**
   * Goes to the history token instead of calling a callback, like addEditAccount.
   */
  void addPersonEdit(String historyToken, boolean annotatedAsExtended);

  void addAdminDeleteWithoutPassword(Callback selected, String fullName, boolean annotatedAsExtended);

  void addAdminBlockProfile(Callback selected, boolean personIsBlocked, boolean annotatedAsExtended);

  /**
   * Unlike the other options, this one takes no extended flag.
   */
  void addAdminActivateProfile(Callback selected, boolean personIsActive);

  void addRemoveContact(Callback selected, boolean annotatedAsExtended);

  void addRemoveInvitation(Callback selected, boolean annotatedAsExtended);

  void addAcceptInvitation(Callback selected, boolean annotatedAsExtended);

  void addDeclineInvitation(Callback selected, boolean annotatedAsExtended);

  void addContact(Callback selected, boolean annotatedAsExtended);

  void addEditAccount(String token, boolean annotatedAsExtended);

  /** The start-chat option, showing the person's presence unless presenceDisabled. */
  void addStartChat(Callback selected, JabberPresence presence, boolean annotatedAsExtended, boolean presenceDisabled);

  /** The presence shown by the start-chat option. */
  void updateJabberPresence(JabberPresence presence);

  /**
   * The options currently in the view, counted across both the plain part and the "more" part.
   */
  int getOptionCount();

  /** Removes every option. */
  void clearOptions();

  /**
   * Calls the handler on click. The icon may be null.
   */
  void addLink(@Nullable IconType icon, String text, ClickHandler handler, boolean annotatedAsExtended);

  /**
   * Like the overload above, plus a hint for the link.
   */
  void addLink(@Nullable IconType icon, String text, ClickHandler handler, String hint, boolean annotatedAsExtended);

  /**
   * Goes to the history item instead of calling a handler. The icon may be null.
   */
  void addLink(@Nullable IconType icon, String text, String historyItem, boolean annotatedAsExtended);

  /** The view's attach and detach, on which its presenter listens for events. */
  HasAttachHandlers asHasAttachHandlers();
}
