/*
 * Wraps a browser Promise so that Java code can create and chain it. create runs the Executor
 * inside the window's Promise constructor and passes it the native resolve and reject as
 * Consumers. then registers Java Functions on the native promise and wraps the derived promise in
 * a new JsPromise, leaving the receiver unchanged.
 */
package de.braretix.onx.common.presentation.client.model;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A {@link Promise} on the browser's Promise.
 */
@ParametersAreNonnullByDefault
public final class JsPromise<T> implements Promise<T, Throwable> {

  /**
   * Starts the work of a promise and resolves or rejects it.
   */
  @FunctionalInterface
  public interface Executor<T> {
    void run(Consumer<T> resolve, Consumer<Throwable> reject);
  }

  private final JavaScriptObject _promise;

  private JsPromise(final JavaScriptObject promise) {
    _promise = promise;
  }

  @Nonnull
  public static <T> Promise<T, Throwable> create(final Executor<T> executor) {
    return new JsPromise<>(createNative(executor));
  }

  /**
   * An RPC callback that resolves with the result or rejects with the failure.
   */
  @Nonnull
  public static <T> AsyncCallback<T> createPromiseAsyncCallback(final Consumer<T> resolve,
      final Consumer<Throwable> reject) {
    return new AsyncCallback<T>() {
      @Override
      public void onSuccess(final T result) {
        resolve.accept(result);
      }

      @Override
      public void onFailure(final Throwable caught) {
        reject.accept(caught);
      }
    };
  }

  @Override
  public <R> Promise<R, Throwable> then(final Function<? super T, ? extends R> onFulfilled,
      final Function<? super Throwable, ?> onRejected) {
    return new JsPromise<>(thenNative(_promise, onFulfilled, onRejected));
  }

  /**
   * Adapts a native resolve or reject function to a Consumer, so the Executor can call it as Java
   * code.
   */
  private static Consumer<Object> consumer(final JavaScriptObject callback) {
    return value -> call(callback, value);
  }

  private static native void call(JavaScriptObject callback, Object value) /*-{
    callback(value);
  }-*/;

  /**
   * JavaScript runs the executor synchronously in the Promise constructor, so create returns only
   * after Executor.run does. A Consumer that is kept and called later, for example from
   * createPromiseAsyncCallback, settles the promise at that time.
   */
  private static native JavaScriptObject createNative(Executor<?> executor) /*-{
    return new $wnd.Promise(function(resolve, reject) {
      executor.@de.braretix.onx.common.presentation.client.model.JsPromise.Executor::run(*)(
        @de.braretix.onx.common.presentation.client.model.JsPromise::consumer(*)(resolve),
        @de.braretix.onx.common.presentation.client.model.JsPromise::consumer(*)(reject));
    });
  }-*/;

  /**
   * Each Function is wrapped in $entry. What onRejected returns fulfills the derived promise, so
   * after a handled failure the chain goes on with that value, for example null from
   * DEFAULT_ERROR_HANDLER.
   */
  private static native JavaScriptObject thenNative(JavaScriptObject promise, Function<?, ?> onFulfilled,
      Function<?, ?> onRejected) /*-{
    return promise.then($entry(function(value) {
      return onFulfilled.@java.util.function.Function::apply(*)(value);
    }), $entry(function(error) {
      return onRejected.@java.util.function.Function::apply(*)(error);
    }));
  }-*/;
}
