/*
 * Delays and merges resize work for a tabbed view. Window resizes, chat-bar open and close events
 * and left-menu toggles all reschedule one shared timer, and the subclass's resizeView runs only
 * after 500 ms pass with no further trigger. onLoad registers these triggers and onUnload removes
 * them and cancels any pending run, so the two calls are meant to be paired.
 */
package de.braretix.gwt.user.client.ui.tabs;

import com.ellebex.toro.client.event.EventListener;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Timer;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.events.ClientEvent;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.conversation.presentation.client.events.ChatBarClosedEvent;
import de.braretix.onx.conversation.presentation.client.events.ChatBarOpenedEvent;
import de.braretix.onx.menu.presentation.client.model.ToggleLeftMenuStateClientEvent;

import javax.annotation.Nonnull;

public abstract class TabbedViewResizePresenter implements TabbedView.Presenter {

  /**
   * Delay in milliseconds; triggers that arrive closer together than this lead to a single
   * resizeView call.
   */
  private static final int DEFAULT_RESIZE_TIMEOUT = 500;
  private final ClientFactory _clientFactory;
  private HandlerRegistration _resizeHandlerRegistration;

  protected abstract void resizeView();

  /**
   * One timer serves every trigger, and GWT's schedule replaces a run that is still pending, so
   * only the last trigger in a burst counts.
   */
  private final Timer _resizeTimer = new Timer() {
    @Override
    public void run() {
      TabbedViewResizePresenter.this.resizeView();
    }
  };

  private final EventManager.EventManagerHelper _eventManagerHelper;

  public TabbedViewResizePresenter(
      @Nonnull final ClientFactory clientFactory) {
    _clientFactory = clientFactory;
    _eventManagerHelper = new EventManager.EventManagerHelper(clientFactory.eventManager());
  }

  private void addResizeHandler() {
    // A single listener is reused for all three event types and ignores the event it receives.
    EventListener<? super ClientEvent> resizeTimed = (event) -> {
      handleContentResize(DEFAULT_RESIZE_TIMEOUT);
    };

    _eventManagerHelper.registerListener(ChatBarOpenedEvent.class, resizeTimed);
    _eventManagerHelper.registerListener(ChatBarClosedEvent.class, resizeTimed);
    _eventManagerHelper.registerListener(ToggleLeftMenuStateClientEvent.class, resizeTimed);

    // The registration is kept so onUnload can remove this handler; the event-manager listeners
    // are tracked by the helper instead.
    _resizeHandlerRegistration = _clientFactory.addWindowResizeHandler(event -> {
      handleContentResize(DEFAULT_RESIZE_TIMEOUT);
    });
  }

  /**
   * Subclasses may pass their own delay; each call restarts the shared countdown and overrides the
   * delay of any earlier call.
   */
  protected void handleContentResize(final int timeout) {
    _resizeTimer.schedule(timeout);
  }

  @Override
  public void onUnload() {
    _eventManagerHelper.onUnloadRemoveHandlersFromManager();
    // The null check lets onUnload run before onLoad or twice in a row, and clearing the field
    // marks the handler as removed.
    if (_resizeHandlerRegistration != null) {
      _resizeHandlerRegistration.removeHandler();
      _resizeHandlerRegistration = null;
    }
    // Stops a pending resizeView from running against an unloaded view.
    _resizeTimer.cancel();
  }

  @Override
  public void onLoad() {
    addResizeHandler();
  }

  /**
   * Listeners added here go through the same helper, so onUnload removes them together with the
   * resize listeners.
   */
  protected <T extends ClientEvent> void registerListener(
      @Nonnull final Class<T> clazz,
      @Nonnull final EventListener<? super T> listener) {
    _eventManagerHelper.<T>registerListener(clazz, listener);
  }

}
