package com.ellebex.toro.common.shared.util;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

/**
 * The URLs of the new login page's info pages, and where the GWT-RPC services are served.
 */
public final class UrlUtil {

  public static final String NEW_LOGIN_TERMS = "/info/terms";
  public static final String NEW_LOGIN_PRIVACY = "/info/privacy";
  public static final String NEW_LOGIN_ABOUT = "/info/about";
  public static final String NEW_LOGIN_HELP = "/info/help";
  public static final String NEW_LOGIN_IMPRINT = "/info/imprint";
  public static final String NEW_LOGIN_PRESS = "/info/press";
  public static final String NEW_LOGIN_ARTICLES_OF_ASSOCIATION = "/info/articlesOfAssociation";

  /**
   * The path, below the web app's context path, under which each GWT-RPC service is served at the
   * path of its GWTRequestMapping, such as /toro/rpc/admin.
   */
  public static final String REMOTE_SERVICE_PATH = "/rpc";

  /**
   * Points a GWT-RPC proxy at its service's path (its GWTRequestMapping), under the host page's
   * base URL, which is the context path (/toro/html is the host page).
   */
  public static void setRemoteServiceUrl(final Object service, final String url) {
    ((ServiceDefTarget) service).setServiceEntryPoint(
        GWT.getHostPageBaseURL() + REMOTE_SERVICE_PATH.substring(1) + url);
  }

  private UrlUtil() {
  }
}
