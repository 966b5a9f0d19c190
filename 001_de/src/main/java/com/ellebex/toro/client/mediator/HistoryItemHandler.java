package com.ellebex.toro.client.mediator;

import com.google.gwt.user.client.ui.IsWidget;

import de.braretix.onx.common.presentation.client.ClientFactory;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Shows the page of a history token.
 */
@ParametersAreNonnullByDefault
public abstract class HistoryItemHandler {

  /**
   * Takes the widget of the page once it is created.
   */
  @FunctionalInterface
  public interface WidgetCreatedCallback {
    void onWidgetCreated(IsWidget widget);
  }

  public abstract void createWidget(ClientFactory clientFactory, HistoryTokenState state,
      WidgetCreatedCallback callback, PageTitleCallback titleCallback);

  /** The parameters of a token that names none. */
  @CheckForNull
  public Object[] getDefaultParams() {
    return null;
  }
}
