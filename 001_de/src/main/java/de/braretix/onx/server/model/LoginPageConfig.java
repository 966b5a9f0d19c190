/*
 * Read-only view of login state and whether account activation or a password reset may be offered.
 */
package de.braretix.onx.server.model;

import javax.annotation.ParametersAreNonnullByDefault;

@Deprecated
@ParametersAreNonnullByDefault
public interface LoginPageConfig {

  boolean isLoggedIn();

  boolean isAccountActivationPossible();

  boolean isRequestNewPasswordPossible();

}
