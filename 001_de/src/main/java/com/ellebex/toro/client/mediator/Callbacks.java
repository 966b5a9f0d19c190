package com.ellebex.toro.client.mediator;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Helpers for {@link Callback}s.
 */
@ParametersAreNonnullByDefault
public final class Callbacks {

  private Callbacks() {
  }

  /** A callback that calls the given ones in their order. */
  @Nonnull
  public static Callback compose(final Callback... callbacks) {
    // With no callbacks, nothing is done. One that throws stops the ones after it. The varargs
    // array is read on each call, not when composing.
    return () -> {
      for (Callback callback : callbacks) {
        callback.call();
      }
    };
  }
}
