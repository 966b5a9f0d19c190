package de.braretix.onx.common.presentation.client.model;

import com.ellebex.toro.util.client.LoggingUtil;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A value or failure that arrives later.
 */
@ParametersAreNonnullByDefault
public interface Promise<T, E> {

  /** Logs the failure. */
  Function<Throwable, Object> DEFAULT_ERROR_HANDLER = error -> {
    LoggingUtil.warn(Promise.class, "Promise rejected: " + error);
    // Returning null turns the failure into a fulfilment with null for the next then.
    return null;
  };

  /**
   * The promise of what onFulfilled returns; a failure goes to onRejected.
   */
  @Nonnull
  <R> Promise<R, E> then(Function<? super T, ? extends R> onFulfilled, Function<? super E, ?> onRejected);
}
