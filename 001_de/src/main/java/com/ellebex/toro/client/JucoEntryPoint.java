/*
 * Starts the client when the module loads. It passes the chat permission from the start
 * configuration to the chat mediator, hides the loading element, and connects the event manager to
 * the page's global event bus. It then builds a frame of menu and content panels and starts the
 * history manager on the content panel. The menu widget is placed last.
 */
package com.ellebex.toro.client;

import com.ellebex.toro.client.event.GlobalEventBus;
import com.ellebex.toro.client.event.GlobalEventManager;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.presentation.shared.config.BooleanStartConfigurationField;
import de.braretix.onx.common.presentation.shared.config.StringStartConfigurationField;
import de.braretix.onx.menu.presentation.client.ui.MenuWidget;
import de.braretix.onx.message.presentation.client.ChatNGMediator;

/**
 * The start of the client (module juco) in the app shell: reads the start configuration, starts
 * the bridge to the page's event bus, lays out the frame and shows the page of the history token
 * in its content panel.
 */
public class JucoEntryPoint implements EntryPoint {

  @Override
  public void onModuleLoad() {
    final ClientFactoryImpl clientFactory = ClientFactoryImpl.INSTANCE;
    ChatNGMediator.getInstance().setUserMayChat(clientFactory.getStartConfig(BooleanStartConfigurationField.USER_MAY_CHAT));
    final Element loading = DOM.getElementById("loading");
    if (loading != null) {
      loading.getStyle().setDisplay(com.google.gwt.dom.client.Style.Display.NONE);
    }
    // Runs before the history manager starts, because starting handles the current token at once
    // and fires its HistoryChangedEvent.
    GlobalEventManager.getInstance().init(globalEventBus(), clientFactory);

    final FlowPanel frame = new FlowPanel();
    frame.setStyleName("juco-frame");
    final SimplePanel menu = new SimplePanel();
    menu.setStyleName("juco-menu");
    final SimplePanel content = new SimplePanel();
    content.setStyleName("juco-content");
    frame.add(menu);
    frame.add(content);
    // The frame is attached before history starts, so the first page's widget goes into a content
    // panel already on the page.
    RootPanel.get().add(frame);
    clientFactory.historyManager()
        .start(clientFactory, content, clientFactory.getStartConfig(StringStartConfigurationField.PAGE_TITLE_SUFFIX));
    menu.setWidget(new MenuWidget(Document.get().getBody(), clientFactory));
  }

  /**
   * JSNI reads the GlobalEventBus property of the host page's window ($wnd), not of the module's
   * own frame.
   */
  private static native GlobalEventBus globalEventBus() /*-{
    return $wnd.GlobalEventBus;
  }-*/;
}
