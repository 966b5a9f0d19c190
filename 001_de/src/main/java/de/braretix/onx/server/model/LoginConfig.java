/*
 * Immutable holder of what the login page is given: flags for the activation and new-password
 * links, the footer links and the platform title. The constructor sets all of them once, and the
 * getters read them.
 */
package de.braretix.onx.server.model;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import com.ellebex.toro.common.shared.model.LoginFooterConfig;

/**
 * What the login page asks of the server: which links it shows, its footer and the site title.
 */
@ParametersAreNonnullByDefault
public class LoginConfig {

  private final boolean _activationPossible;
  private final boolean _requestNewPasswordPossible;
  private final List<LoginFooterConfig> _footerLinks;
  private final String _platformTitle;

  /**
   * Arguments are non-null under the class-level default; the constructor stores them without
   * checks or copies, so the footer list is the caller's own list.
   */
  public LoginConfig(final boolean activationPossible, final boolean requestNewPasswordPossible,
      final List<LoginFooterConfig> footerLinks, final String platformTitle) {
    _activationPossible = activationPossible;
    _requestNewPasswordPossible = requestNewPasswordPossible;
    _footerLinks = footerLinks;
    _platformTitle = platformTitle;
  }

  public boolean isActivationPossible() {
    return _activationPossible;
  }

  public boolean isRequestNewPasswordPossible() {
    return _requestNewPasswordPossible;
  }

  public List<LoginFooterConfig> getFooterLinks() {
    return _footerLinks;
  }

  public String getPlatformTitle() {
    return _platformTitle;
  }
}
