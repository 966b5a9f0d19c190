package com.ellebex.toro.common.shared.model;

/**
 * The info pages that the login page links in its footer.
 */
public enum LoginFooterPage {
  /**
   * UrlUtil has one NEW_LOGIN_ path for each of these seven pages.
   */
  TERMS,
  PRIVACY,
  IMPRINT,
  HELP,
  PRESS,
  ABOUT,
  ARTICLES_OF_ASSOCIATION
}
