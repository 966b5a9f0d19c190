/*
 * Wraps a page-level JavaScript event bus, reached as $wnd.GlobalEventBus, as a GWT overlay type,
 * so Java code can register handlers, remove them and fire events keyed by GlobalEvent constants.
 * Outgoing calls send the constant's name() string. An incoming JS call passes through
 * callHandler, which turns the name back into a constant, and then through a per-registration
 * filter that forwards only the requested event. EventPayload builds the JS object sent with fired
 * events.
 */
package com.ellebex.toro.client.event;

import com.ellebex.toro.util.client.LoggingUtil;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.gwt.core.client.JavaScriptObject;

import de.braretix.onx.common.presentation.client.model.JsDataObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Interface to interact with the event bus.
 */
@ParametersAreNonnullByDefault
public class GlobalEventBus extends JavaScriptObject {

  /**
   * The name() strings of these constants are the event names exchanged with the JavaScript bus,
   * so renaming a constant changes the name on the bus, and incoming names with no constant are
   * dropped by callHandler.
   */
  public enum GlobalEvent
  {
    RESET_THEMES_EVENT,

    TOGGLE_JUST_CONTEXT_SEARCH_EVENT,

    STORE_MOST_RECENT_HASH_FOR_APP,

    START_CHAT_WITH_PERSON_EVENT,

    RENDER_WIKI_EDIT_LINK,

    DEACTIVATE_WIKI_EDIT_LINK,

    ACTIVATE_WIKI_EDIT_LINK,

    REMOVE_WIKI_EDIT_LINK,

    LOCK_WIKI_EDIT_LINK,

    CHAT_BAR_STATUS_CHANGED_EVENT,

    OPEN_VERSION_RELEASE_REQUEST_POPUP,

    OPEN_VERSION_RELEASE_REQUEST_DECLINED_POPUP,

    OPEN_VERSION_RELEASE_REQUEST_ACCEPTED_POPUP,

    ADJUST_ENTITY_SCROLL_POSITION,

    ITEM_UPDATED_EVENT,
  }

  public interface Callback
  {
    void call();
  }

  public interface GlobalEventHandler
  {
    void handleEvent(GlobalEvent eventName,
                     JavaScriptObject payload);
  }

  /**
   * Overlay types can't be created with new from Java; instances come from JavaScript, which is
   * why only an empty protected constructor exists.
   */
  protected GlobalEventBus()
  {}

  @Nonnull
  public final JavaScriptObject addEventHandler(GlobalEvent eventName,
                                                GlobalEventHandler handler)
  {
    // The native registration hands the JS bus only a function, not the event name, so this
    // wrapper compares the converted constant with the requested one and ignores every other
    // event; the returned object is whatever handle the JS bus gave back.
    return addEventHandler(eventName.name(), (name, payload) -> {
      if (name == eventName) {
        handler.handleEvent(name, payload);
      }
    });
  }

  public final void removeEventHandler(GlobalEvent eventName,
                                       JavaScriptObject handlerInstance)
  {
    removeEventHandler(eventName.name(), handlerInstance);
  }

  private static void callHandler(GlobalEventHandler handler,
                                  String name,
                                  EventPayload payload)
  {
    // Guava's getIfPresent yields absent instead of throwing when no constant matches, e.g. for an
    // event fired by other page code that this enum doesn't list, so such events only produce a
    // warning.
    final Optional<GlobalEvent> globalEvent = Enums.getIfPresent(GlobalEvent.class, name);

    if (globalEvent.isPresent()) {
      handler.handleEvent(globalEvent.get(), payload);
    } else {
      LoggingUtil.warn(GlobalEventBus.class,
                       "Unkonwn global event type: " + name);
    }
  }

  @ParametersAreNonnullByDefault
  public static class EventPayload extends JsDataObject<EventPayload>
  {
    protected EventPayload()
    {}

    /**
     * Stores the callback under key as a $entry-wrapped JS function, so page code can invoke it
     * like any function and reach Java's call(); returns this so set calls chain.
     */
    public final native EventPayload set(String key, Callback value) /*-{
      this[key] = $entry(function() {
        value.@com.ellebex.toro.client.event.GlobalEventBus.Callback::call()();
      });
      return this;
    }-*/;

    public static EventPayload create()
    {
      return JsDataObject.create();
    }
  }

  public final void fireEvent(GlobalEvent globalEvent, EventPayload payload)
  {
    fireEvent(globalEvent.name(), payload);
  }

  //=================================================================================================================
  // JS Native declarations.
  //=================================================================================================================

  @Nonnull
  private native JavaScriptObject addEventHandler(String eventName,
                                                  GlobalEventHandler handler) /*-{
    return $wnd.GlobalEventBus.addEventHandler(
      $entry(function(eventName, payload) {
        @com.ellebex.toro.client.event.GlobalEventBus::callHandler(*)(handler, eventName, payload);
      })
    );
  }-*/;

  private native void removeEventHandler(String eventName,
                                         JavaScriptObject handlerInstance) /*-{
    $wnd.GlobalEventBus.removeEventHandler(
      $entry(
        function(payload, callback) {
          payload.attr(eventName, callback);
        }
      ),
      handlerInstance
    )
  }-*/;

  private native void fireEvent(String eventName,
                                EventPayload payload) /*-{
    $wnd.GlobalEventBus.fireEvent(eventName, payload);
  }-*/;
}
