package com.ellebex.toro.client.event;

/**
 * Listens for the client events of one type on the event manager.
 */
@FunctionalInterface
public interface EventListener<T> {

  /**
   * Called with each event of the type the listener was registered for.
   */
  void handleEvent(T event);
}
