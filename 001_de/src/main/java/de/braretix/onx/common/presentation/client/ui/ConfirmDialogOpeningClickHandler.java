package de.braretix.onx.common.presentation.client.ui;

import com.ellebex.toro.client.mediator.Callback;
import com.ellebex.toro.client.ui.ConfirmPopup;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A click handler that asks the question in a {@link ConfirmPopup} and calls the callback when it
 * is accepted.
 */
@ParametersAreNonnullByDefault
public class ConfirmDialogOpeningClickHandler implements ClickHandler {

  private final String _question;
  private final Callback _callback;

  public ConfirmDialogOpeningClickHandler(final String question, final Callback callback) {
    _question = question;
    _callback = callback;
  }

  @Override
  public void onClick(final ClickEvent event) {
    // The element's own action, e.g. following a link, never runs; only an accepted answer acts.
    event.preventDefault();
    // Each click builds a new popup.
    final ConfirmPopup popup = ConfirmPopup.makeConfirmPopup(_question, true);
    // The callback runs only when the question is accepted.
    popup.addOnAcceptClickHandler(accepted -> _callback.call());
    popup.show();
  }
}
