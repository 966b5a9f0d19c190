package de.braretix.onx.common.presentation.client;

import com.ellebex.toro.util.client.LoggingUtil;
import com.google.gwt.user.client.rpc.AsyncCallback;

import javax.annotation.Nonnull;

/**
 * A callback for calls whose answer nobody waits for: failures are only logged.
 */
public final class IgnoreResultAsyncCallback<T> implements AsyncCallback<T> {

  private IgnoreResultAsyncCallback() {
  }

  /**
   * Each call makes a new instance, since it holds no state.
   */
  @Nonnull
  public static <T> AsyncCallback<T> newCallback() {
    return new IgnoreResultAsyncCallback<>();
  }

  @Override
  public void onFailure(final Throwable caught) {
    LoggingUtil.error(this, "call failed", caught);
  }

  @Override
  public void onSuccess(final T result) {
  }
}
