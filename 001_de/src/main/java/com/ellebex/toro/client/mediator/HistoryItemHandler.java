package com.ellebex.toro.client.mediator;

import com.google.gwt.user.client.ui.IsWidget;

import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.shared.util.HistoryToken;

import java.util.List;
import java.util.function.Consumer;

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
    /**
     * May be called later than createWidget returns. Once a newer token is shown, the widget is
     * dropped.
     */
    void onWidgetCreated(IsWidget widget);
  }

  public abstract void createWidget(ClientFactory clientFactory, HistoryTokenState state,
      WidgetCreatedCallback callback, PageTitleCallback titleCallback);

  /** The parameters of a token that names none. */
  @CheckForNull
  public Object[] getDefaultParams() {
    // Used only when the token has no parts after its kind. They are not checked against
    // getParamTypes.
    return null;
  }

  /**
   * The types of the token's parameters, one letter each: 'L' a Long, 'S' a String; null when all
   * are Strings.
   */
  @CheckForNull
  public String getParamTypes() {
    // Parts beyond the letters are taken as Strings. A token with fewer parts than letters is
    // unreadable and shows the 404 page.
    return null;
  }

  /**
   * Tells the app the page belongs to (null for none); the history manager creates the widget
   * after it. A handler may send the browser elsewhere instead of answering.
   */
  public void getApp(final HistoryToken token, final List<?> params, final Consumer<CoreApp> callback) {
    // Answers at once, so createWidget runs within the same history change. A handler that never
    // calls back shows no page.
    callback.accept(null);
  }
}
