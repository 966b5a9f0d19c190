package com.ellebex.toro.client.mediator;

/**
 * Called back without a value.
 */
@FunctionalInterface
public interface Callback {

  void call();
}
