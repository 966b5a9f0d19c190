/*
 * Tells the login pages which links to offer; activation and the page config depend on the
 * authorization context, and the new-password link does not.
 */
package de.braretix.onx.server;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.server.model.LoginPageConfig;

/**
 * Which links the login pages offer.
 */
public interface LoginPageVisibilityService {

  boolean isActivationPossible(AuthorizationCheckContext authCtx);

  boolean isRequestNewPasswordPossible();

  LoginPageConfig getLoginPageConfig(AuthorizationCheckContext authCtx);
}
