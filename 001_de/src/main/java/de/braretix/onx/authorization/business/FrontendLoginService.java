/*
 * Server-side login operations for the web frontend: servlet logout, building the view model for
 * the login page, and logging a person out of all mobile devices under an authorization context.
 */
package de.braretix.onx.authorization.business;

import com.ellebex.toro.common.shared.model.ServiceException;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.design.shared.model.StaticWebResource;

import java.util.HashMap;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@ParametersAreNonnullByDefault
public interface FrontendLoginService {

  /**
   * Appended to the request's context path to give the login form's submit target in the page
   * model.
   */
  String AUTHORIZE_PATH = "/login/authorize";

  void logout(HttpServletRequest request, HttpServletResponse response);

  /**
   * Returns view attributes keyed by name.
   */
  HashMap<String,Object> getLoginPageModel(HttpServletRequest request, HttpServletResponse response, StaticWebResource cssResource, AuthorizationCheckContext authCtx);

  void loggedOutFromAllMobileDevices(final PersonId personId, AuthorizationCheckContext authContext) throws
      ServiceException;
}
