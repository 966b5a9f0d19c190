package com.ellebex.toro.common.shared.util;

/**
 * The URLs of the new login page's info pages.
 */
public final class UrlUtil {

  public static final String NEW_LOGIN_TERMS = "/info/terms";
  public static final String NEW_LOGIN_PRIVACY = "/info/privacy";
  public static final String NEW_LOGIN_ABOUT = "/info/about";
  public static final String NEW_LOGIN_HELP = "/info/help";
  public static final String NEW_LOGIN_IMPRINT = "/info/imprint";
  public static final String NEW_LOGIN_PRESS = "/info/press";
  public static final String NEW_LOGIN_ARTICLES_OF_ASSOCIATION = "/info/articlesOfAssociation";

  private UrlUtil() {
  }
}
