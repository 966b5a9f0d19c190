package de.braretix.onx.common.presentation.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.ui.Widget;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Shows an outside app of the page: the app renders into the widget's element while the widget is
 * attached, and is removed when it is detached.
 */
@ParametersAreNonnullByDefault
public class JustNativeAppWidget extends Widget {

  private final JustNativeApp _app;
  private final JustNativeApp.JustAppProps _props;

  public JustNativeAppWidget(final JustNativeApp app, final JustNativeApp.JustAppProps props) {
    _app = app;
    _props = props;
    // The widget owns a fresh, empty div for the app to render into.
    setElement(Document.get().createDivElement());
  }

  @Override
  protected void onLoad() {
    // Runs on every attach, so a widget that is detached and attached again renders the app again.
    _app.render(getElement(), _props);
  }

  @Override
  protected void onUnload() {
    // Pairs with onLoad: each render is matched by one remove when the widget leaves the document.
    _app.remove();
  }
}
