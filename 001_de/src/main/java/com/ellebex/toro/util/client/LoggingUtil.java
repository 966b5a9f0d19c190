package com.ellebex.toro.util.client;

import com.google.gwt.core.client.GWT;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Writes the client's log lines to the browser's console.
 */
@ParametersAreNonnullByDefault
public final class LoggingUtil {

  private LoggingUtil() {
  }

  public static void warn(final Class<?> source, final String message) {
    // Every line goes to GWT.log, which writes only in development mode, and to the browser
    // console.
    GWT.log("WARN " + source.getName() + ": " + message);
    console("warn", source.getName() + ": " + message);
  }

  public static void debug(final String message, final String detail) {
    // Message and detail are joined without a separator, e.g. "a" and "b" give "ab".
    GWT.log(message + detail);
    console("debug", message + detail);
  }

  /** An error of the source (an object of the code that logs it) with its cause. */
  public static void debug(final Object source, final String message) {
    GWT.log(source.getClass().getName() + ": " + message);
    console("debug", source.getClass().getName() + ": " + message);
  }

  public static void error(final Object source, final String message, final Throwable cause) {
    GWT.log("ERROR " + source.getClass().getName() + ": " + message, cause);
    // The console gets only a string, so the cause is appended as its toString(); GWT.log gets the
    // throwable itself.
    console("error", source.getClass().getName() + ": " + message + ": " + cause);
  }

  /**
   * Does nothing, rather than throw, when the browser has no console or no method for the level.
   */
  private static native void console(String level, String message) /*-{
    if ($wnd.console && $wnd.console[level]) {
      $wnd.console[level](message);
    }
  }-*/;
}
