/*
 * Renders a history token as an Angular app. It joins the token's parameters with slashes and puts
 * them and the module name on an empty panel's element. It then hands the panel to the callback
 * and starts Angular on that element through the page's global angular object.
 */
package com.ellebex.toro.common.presentation.ui;

import com.ellebex.toro.client.mediator.HistoryItemHandler;
import com.ellebex.toro.client.mediator.HistoryTokenState;
import com.ellebex.toro.client.mediator.PageTitleCallback;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.SimplePanel;

import de.braretix.onx.common.presentation.client.ClientFactory;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Shows an outside Angular app: bootstraps its module on the page's element, with the token's
 * parameters as the element's {@code data-params}.
 */
@ParametersAreNonnullByDefault
public abstract class AngularAppHistoryItemHandler extends HistoryItemHandler {

  private final String _ngAppName;

  protected AngularAppHistoryItemHandler(final String ngAppName) {
    _ngAppName = ngAppName;
  }

  @Override
  public void createWidget(final ClientFactory clientFactory, final HistoryTokenState state,
      final HistoryItemHandler.WidgetCreatedCallback callback, final PageTitleCallback titleCallback) {
    final List<?> params = state.getTokenIdAndParams().getParams();
    final StringBuilder text = new StringBuilder();
    for (Object param : params) {
      // A slash goes only between parameters. For example, the parameters a and 7 give a/7, and no
      // parameters give an empty data-params attribute.
      text.append(text.length() == 0 ? "" : "/").append(param);
    }
    final SimplePanel panel = new SimplePanel();
    panel.getElement().setAttribute("data-ng-app-name", _ngAppName);
    panel.getElement().setAttribute("data-params", text.toString());
    callback.onWidgetCreated(panel);
    // Bootstrapping comes after the callback has received the panel. Both data attributes are
    // already set when Angular starts, so the app can read its parameters from the element.
    bootstrap(panel.getElement(), _ngAppName);
  }

  private static native void bootstrap(Element element, String ngAppName) /*-{
    $wnd.angular.bootstrap(element, [ngAppName]);
  }-*/;
}
