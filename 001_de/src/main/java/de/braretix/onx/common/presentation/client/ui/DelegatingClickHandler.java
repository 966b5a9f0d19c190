package de.braretix.onx.common.presentation.client.ui;

import com.ellebex.toro.client.mediator.Callback;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A click handler that calls a callback (and keeps the link from following its href).
 */
@ParametersAreNonnullByDefault
public class DelegatingClickHandler implements ClickHandler {

  private final Callback _callback;

  public DelegatingClickHandler(final Callback callback) {
    _callback = callback;
  }

  @Override
  public void onClick(final ClickEvent event) {
    // Blocks the browser's default action, such as following the link's href, before the callback
    // runs.
    event.preventDefault();
    _callback.call();
  }
}
