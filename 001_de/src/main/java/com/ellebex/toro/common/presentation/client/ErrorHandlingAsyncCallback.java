/*
 * Splits GWT-RPC outcomes: onSuccess hands the result to the subclass's handleSuccess, while
 * onFailure only writes a warning, so no other code hears of the error.
 */
package com.ellebex.toro.common.presentation.client;

import com.ellebex.toro.util.client.LoggingUtil;
import com.google.gwt.user.client.rpc.AsyncCallback;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An RPC callback whose failures are logged; subclasses handle the success only.
 */
@ParametersAreNonnullByDefault
public abstract class ErrorHandlingAsyncCallback<T> implements AsyncCallback<T> {

  public abstract void handleSuccess(T result);

  @Override
  public void onSuccess(final T result) {
    handleSuccess(result);
  }

  @Override
  public void onFailure(final Throwable caught) {
    // The warning names the concrete subclass, because getClass returns the runtime class.
    LoggingUtil.warn(getClass(), "RPC failed: " + caught);
  }
}
