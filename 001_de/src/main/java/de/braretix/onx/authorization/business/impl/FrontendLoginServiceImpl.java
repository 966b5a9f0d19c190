/*
 * Spring service that carries out the frontend login operations. logout hands off to the servlet
 * container and only logs a failure. getLoginPageModel first looks for an earlier authentication
 * failure on the request and, if there is one, sets generalized failure headers. It then builds
 * the model from the form target, an unchecked remember-me default and the login-page resources.
 * loggedOutFromAllMobileDevices checks that the caller may modify the person's account settings
 * before it hands the logout to the mobile logout service.
 */
package de.braretix.onx.authorization.business.impl;

import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.common.collect.Maps;

import de.braretix.auth.AuthenticationUtils;
import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.authorization.business.FrontendLoginService;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.design.shared.model.StaticWebResource;
import de.braretix.onx.person.shared.model.LoginException;
import de.braretix.onx.security.service.AuthenticationExceptionErrorCodeMapper;
import de.braretix.onx.security.service.MobileLogoutService;
import de.braretix.onx.server.JucoNgService;

import java.util.HashMap;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Service;

@Service
public class FrontendLoginServiceImpl implements FrontendLoginService {

  private static final Logger LOG = LoggerFactory.getLogger(FrontendLoginServiceImpl.class);

  private final MobileLogoutService _mobileLogoutService;

  private final JucoNgService _jucoNgService;
  private final AuthenticationExceptionErrorCodeMapper _errorMapper;

  @ParametersAreNonnullByDefault
  @Autowired
  public FrontendLoginServiceImpl(AuthenticationExceptionErrorCodeMapper errorMapper, JucoNgService jucoNgService, MobileLogoutService mobileLogoutService) {
    _errorMapper = errorMapper;
    _jucoNgService = jucoNgService;
    this._mobileLogoutService = mobileLogoutService;
  }

  @Override
  public void logout(HttpServletRequest request, HttpServletResponse response) {

    try {
      // A ServletException is logged and swallowed, so the caller carries on as if logout
      // succeeded.
      request.logout();
    } catch (ServletException e) {
      LOG.error("error occurred while logging out", e);
    }
  }

  @Override
  public HashMap<String, Object> getLoginPageModel(HttpServletRequest request, HttpServletResponse response, StaticWebResource cssResource, AuthorizationCheckContext authCtx) {
    HashMap<String, Object> model = Maps.newHashMap();
    AuthenticationException authError = AuthenticationUtils.getAuthenticationException(request);
    // When a failure is found, the mapped error code goes only to the debug log, the response gets
    // generalized failure headers, and the model gains no error entry here.
    if (authError != null) {


      final LoginException.LoginErrorCode errorCode = _errorMapper.getErrorCode(authError);
      LOG.debug("showLoginPage, failed: {}", errorCode.name());
      AuthenticationUtils.setGeneralizedAuthenticationFailedHeaders(response);
    }

    // For a context path of "/app" this gives "/app/login/authorize".
    model.put("authorizeAction", request.getContextPath() + AUTHORIZE_PATH);
    model.put("prefilledRememberMe", Boolean.FALSE);

    // putAll runs last, so any resource entry with the key "authorizeAction" or
    // "prefilledRememberMe" replaces the value set above.
    model.putAll(_jucoNgService.getLoginNgResources(request, response, cssResource, authCtx));

    return model;
  }

  @Override
  public void loggedOutFromAllMobileDevices(final PersonId personId, final AuthorizationCheckContext authContext) throws
      ServiceException {

    // The check comes first, so a failed check that throws stops the method before any device is
    // logged out.
    authContext.check(personId.asProfileId(), StaticAction.PROFILE_MODIFY_ACCOUNT_SETTINGS);

    _mobileLogoutService.logoutFromMobileDevices(personId);
  }
}
