package de.braretix.onx.common.presentation.client.events;

import com.ellebex.toro.client.event.EventListener;
import com.ellebex.toro.client.mediator.Callback;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Hands each client event to the listeners registered for its class.
 */
@ParametersAreNonnullByDefault
public interface EventManager {

  <T extends ClientEvent> void registerListener(Class<T> eventClass, EventListener<? super T> listener);

  <T extends ClientEvent> void removeListener(Class<T> eventClass, EventListener<? super T> listener);

  void handleEvent(ClientEvent event);

  /** A callback that fires the event. */
  @Nonnull
  default Callback createFireEventCallback(final ClientEvent event) {
    // The event fires each time the callback is called, not when it is created.
    return () -> handleEvent(event);
  }

  /** A new helper of this manager, for one view's listeners. */
  @Nonnull
  default EventManagerHelper helper() {
    // Each call gives a new helper with its own list of removals.
    return new EventManagerHelper(this);
  }

  /**
   * Registers listeners for a view and removes them all again when the view is unloaded.
   */
  @ParametersAreNonnullByDefault
  class EventManagerHelper {

    private final EventManager _eventManager;
    private final List<Runnable> _removals = new ArrayList<>();

    public EventManagerHelper(final EventManager eventManager) {
      _eventManager = eventManager;
    }

    @Nonnull
    public <T extends ClientEvent> EventManagerHelper registerListener(final Class<T> eventClass,
        final EventListener<? super T> listener) {
      _eventManager.registerListener(eventClass, listener);
      // Keeps the same class and listener, so the removal matches what was registered.
      _removals.add(() -> _eventManager.removeListener(eventClass, listener));
      // Returns the helper so registrations can be chained.
      return this;
    }

    public void onUnloadRemoveHandlersFromManager() {
      // Runs each removal once and then forgets it, so a second unload does nothing.
      _removals.forEach(Runnable::run);
      _removals.clear();
    }
  }
}
