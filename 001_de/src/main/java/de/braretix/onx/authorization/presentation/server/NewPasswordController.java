/*
 * Serves the password reset flow: a page for requesting a reset mail and the page opened from a
 * reset link. Both endpoints first ask LoginPageVisibilityService whether requesting a new
 * password is possible and redirect away when it is not. For a reset link, the result of checking
 * the key picks which login NG page is shown. On a successful check, a trusted-device cookie is
 * also set for the person whose id is parsed from the key.
 */
package de.braretix.onx.authorization.presentation.server;

import com.google.common.collect.ImmutableMap;

import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.presentation.server.util.RedirectUtil;
import de.braretix.onx.person.business.NewPasswordService;
import de.braretix.onx.person.business.model.CheckResetPasswordKeyResult;
import de.braretix.onx.security.trusteddevice.business.TrustedDeviceCookieService;
import de.braretix.onx.server.JucoNgService;
import de.braretix.onx.server.LoginPageVisibilityService;
import de.braretix.onx.server.model.LoginNgPage;

import java.io.IOException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class NewPasswordController {

  private final JucoNgService _jucoNgService;
  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final NewPasswordService _newPasswordService;
  private final LoginPageVisibilityService _loginPageVisibilityService;
  private final TrustedDeviceCookieService _trustedDeviceCookieService;

  @Autowired
  @ParametersAreNonnullByDefault
  public NewPasswordController(
      final JucoNgService jucoNgService,
      final SessionAuthorizationContextProvider authorizationContextProvider,
      final NewPasswordService newPasswordService,
      final LoginPageVisibilityService loginPageVisibilityService,
      final TrustedDeviceCookieService trustedDeviceCookieService) {
    _jucoNgService = jucoNgService;
    _authorizationContextProvider = authorizationContextProvider;
    _newPasswordService = newPasswordService;
    _loginPageVisibilityService = loginPageVisibilityService;
    _trustedDeviceCookieService = trustedDeviceCookieService;
  }

  @CheckForNull
  @RequestMapping(value = "/requestNewPassword", produces = "text/html")
  public ModelAndView requestNewPasswordPage(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response) throws IOException {
    // When the feature is off, the visitor is redirected with no token instead of seeing the
    // request form.
    if (!_loginPageVisibilityService.isRequestNewPasswordPossible()) {
      return RedirectUtil.redirectToToken(request, response, null);
    } else {
      // The request form gets no extra attributes.
      return _jucoNgService.loginNgPage(
          LoginNgPage.REQUEST_NEW_PASSWORD,
          JucoNgService.EMPTY_PARAMS,
          request,
          response,
          _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser());
    }
  }

  @CheckForNull
  @RequestMapping(value = "/newPassword/{code}", produces = "text/html")
  public ModelAndView newPassword(
      @Nonnull final HttpServletRequest request,
      @Nonnull final HttpServletResponse response,
      @Nonnull @PathVariable("code") final String code)
      throws IOException {
    // The key is checked before the visibility test, so the check runs even for requests that are
    // then redirected.
    final CheckResetPasswordKeyResult result = _newPasswordService.checkResetPasswordKey(code);

    if (!_loginPageVisibilityService.isRequestNewPasswordPossible()) {
      return RedirectUtil.redirectToToken(request, response, null);
    }

    // The cookie is added only for a SUCCESS result; if no person id can be parsed from the key,
    // no cookie is set, but the set-new-password page is still shown.
    if (CheckResetPasswordKeyResult.SUCCESS == result) {
      _newPasswordService.parsePersonIdFromResetPasswordKey(code)
          .ifPresent(personId -> _trustedDeviceCookieService.addTrustedDeviceCookieForPerson(request, response, personId));
    }

    // The code is passed to the page as "code" for every result, not only on success.
    return _jucoNgService.loginNgPage(
        page(result),
        ImmutableMap.of("code", code),
        request,
        response,
        _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser());
  }

  @Nonnull
  private LoginNgPage page(@Nonnull final CheckResetPasswordKeyResult result) {
    switch (result) {
    case SUCCESS:
      return LoginNgPage.SET_NEW_PASSWORD;
    case ACCOUNT_BLOCKED:
      return LoginNgPage.SET_NEW_PASSWORD_ACCOUNT_BLOCKED;
    case ACCOUNT_INEXISTENT:
      return LoginNgPage.SET_NEW_PASSWORD_ACCOUNT_INEXISTENT;
    case EXPIRED:
      return LoginNgPage.SET_NEW_PASSWORD_EXPIRED;
    default:
      return LoginNgPage.SET_NEW_PASSWORD_INVALID;
    }
  }
}
