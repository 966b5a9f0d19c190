/*
 * Immutable holder for a base path, login page settings and customer JavaScript, set once in the
 * constructor; the getters promise non-null values but rely on the non-null parameter default
 * rather than checking the arguments.
 */
package de.braretix.onx.server.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class JucoNgConfig {

  private final String _basePath;
  private final LoginPageConfig _loginPageConfig;
  private final String _customerJavaScript;

  public JucoNgConfig(
      String basePath, LoginPageConfig loginPageConfig, String customerJavaScript) {
    super();
    _basePath = basePath;
    _loginPageConfig = loginPageConfig;
    _customerJavaScript = customerJavaScript;
  }

  @Nonnull
  public String getBasePath() {
    return _basePath;
  }

  @Nonnull
  public LoginPageConfig getLoginPageConfig() {
    return _loginPageConfig;
  }

  @Nonnull
  public String getCustomerJavaScript() {
    return _customerJavaScript;
  }
}
