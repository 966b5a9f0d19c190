package com.ellebex.toro.common.shared.model;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * One footer link of the login page: which page, its title and its text.
 */
@ParametersAreNonnullByDefault
public class LoginFooterConfig {

  /**
   * Fields are set once; the key picks the page, the title and text are what the footer shows.
   */
  private final LoginFooterPage _key;
  private final String _title;
  private final String _text;

  public LoginFooterConfig(final LoginFooterPage key, final String title, final String text) {
    _key = key;
    _title = title;
    _text = text;
  }

  public LoginFooterPage getKey() {
    return _key;
  }

  public String getTitle() {
    return _title;
  }

  public String getText() {
    return _text;
  }
}
