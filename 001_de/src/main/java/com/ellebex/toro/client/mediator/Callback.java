package com.ellebex.toro.client.mediator;

/**
 * Something to do later, without arguments.
 */
@FunctionalInterface
public interface Callback {

  /**
   * Takes nothing and returns nothing; its work is all side effects.
   */
  void call();
}
