package de.braretix.onx.common.presentation.client.events;

import com.ellebex.toro.client.event.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The client's event manager: the listeners of an event's class get it in the order they were
 * registered.
 */
@ParametersAreNonnullByDefault
public class EventManagerImpl implements EventManager {

  private final Map<Class<?>, List<EventListener<?>>> _listeners = new HashMap<>();

  @Override
  public <T extends ClientEvent> void registerListener(final Class<T> eventClass,
      final EventListener<? super T> listener) {
    // A listener registered twice is held twice and gets each event twice.
    _listeners.computeIfAbsent(eventClass, key -> new ArrayList<>()).add(listener);
  }

  @Override
  public <T extends ClientEvent> void removeListener(final Class<T> eventClass,
      final EventListener<? super T> listener) {
    final List<EventListener<?>> listeners = _listeners.get(eventClass);
    if (listeners != null) {
      // Removes only the first equal entry; an unknown class or listener is ignored.
      listeners.remove(listener);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void handleEvent(final ClientEvent event) {
    // Looked up by the event's exact class, so listeners of a superclass or interface are not
    // called.
    final List<EventListener<?>> listeners = _listeners.get(event.getClass());
    if (listeners != null) {
      // a copy, so that a listener may remove itself
      for (EventListener<?> listener : new ArrayList<>(listeners)) {
        ((EventListener<ClientEvent>) listener).handleEvent(event);
      }
    }
  }
}
