/*
 * Turns a history token into a frame around a server-side info page. The frame's URL is the host
 * page's base URL followed by the token's first parameter, so the token must carry at least one
 * parameter. The frame goes straight to the callback.
 */
package com.ellebex.toro.common.presentation.ui;

import com.ellebex.toro.client.mediator.HistoryItemHandler;
import com.ellebex.toro.client.mediator.HistoryTokenState;
import com.ellebex.toro.client.mediator.PageTitleCallback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Frame;

import de.braretix.onx.common.presentation.client.ClientFactory;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Shows one of the web app's info pages (terms, privacy, imprint, …): the token's parameter names
 * it, as in {@code /toro/terms} (InfoPagesController).
 */
@ParametersAreNonnullByDefault
public final class FooterContentHandler extends HistoryItemHandler {

  /**
   * The handler holds no state, so this single shared instance serves every token, and the private
   * constructor stops other instances being made outside the class.
   */
  public static final FooterContentHandler INSTANCE = new FooterContentHandler();

  private FooterContentHandler() {
  }

  @Override
  public void createWidget(final ClientFactory clientFactory, final HistoryTokenState state,
      final WidgetCreatedCallback callback, final PageTitleCallback titleCallback) {
    final Frame page = new Frame(GWT.getHostPageBaseURL() + state.getTokenIdAndParams().getParams().get(0));
    page.setStyleName("footer-content");
    callback.onWidgetCreated(page);
  }
}
