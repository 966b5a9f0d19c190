package com.ellebex.toro.server;

/**
 * Builds the installation's absolute URLs; the port is the one the installation is reached on
 * from outside (behind a proxy), set once at start.
 */
public final class UrlBuilder {

  /**
   * Stays -1 until setProxyPort runs; volatile so a port set at start is seen by every thread.
   */
  private static volatile int _proxyPort = -1;

  private UrlBuilder() {
  }

  public static void setProxyPort(final int proxyPort) {
    _proxyPort = proxyPort;
  }
}
