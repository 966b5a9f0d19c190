package de.braretix.onx.logging.client;

import com.ellebex.toro.util.client.LoggingUtil;

/**
 * The client's logger.
 */
public class ClientLogger {

  /** Logs an error of the source (to the browser's console). */
  public void error(final Object source, final String message) {
    // The exception is created only to carry a stack trace into the log.
    LoggingUtil.error(source, message, new IllegalStateException(message));
  }
}
