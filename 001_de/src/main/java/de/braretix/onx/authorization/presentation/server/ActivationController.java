/*
 * Serves two HTML endpoints for account activation, each rendering a page of the login frontend.
 * The request page is shown only when the login-page visibility service allows activation for the
 * current user, who may not be logged in; otherwise the user is redirected. The activation link
 * tries to activate the account for its token only when opt-in activation is enabled in settings.
 * The outcome is then mapped to a success, blocked or failure page.
 */
package de.braretix.onx.authorization.presentation.server;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.presentation.server.util.RedirectUtil;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.process.business.model.AccountActivationResult;
import de.braretix.onx.server.JucoNgService;
import de.braretix.onx.server.LoginPageVisibilityService;
import de.braretix.onx.server.model.LoginNgPage;

import java.io.IOException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ActivationController {
  private static final Logger LOG = LoggerFactory.getLogger(ActivationController.class);

  private final JucoNgService _jucoNgService;
  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final PersonService _personService;
  private final LoginPageVisibilityService _loginPageVisibilityService;
  private final Settings _settings;

  @ParametersAreNonnullByDefault
  @Autowired
  public ActivationController(JucoNgService jucoNgService, SessionAuthorizationContextProvider authorizationContextProvider,
                              PersonService personService, LoginPageVisibilityService loginPageVisibilityService,
                              Settings settings) {
    _jucoNgService = jucoNgService;
    _authorizationContextProvider = authorizationContextProvider;
    _personService = personService;
    _loginPageVisibilityService = loginPageVisibilityService;
    _settings = settings;
  }

  /**
   * Marked nullable because the redirect helper's result is returned unchanged.
   */
  @CheckForNull
  @RequestMapping(value = "/requestActivation", produces = "text/html")
  public ModelAndView requestActivationPage(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) throws IOException {
    AuthorizationCheckContext authCtx = _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser();

    if (!_loginPageVisibilityService.isActivationPossible(authCtx)) {
      // When activation is not possible, the redirect helper's result is returned instead of the
      // request page, with null as its third argument.
      return RedirectUtil.redirectToToken(request, response, null);
    } else {
      return _jucoNgService.loginNgPage(LoginNgPage.REQUEST_ACCOUNT_ACTIVATION, JucoNgService.EMPTY_PARAMS, request, response, authCtx);
    }
  }

  @Nonnull
  @RequestMapping(value = "/activateAccount/{activationToken}", produces = "text/html")
  public ModelAndView activateAccount(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                               @Nonnull @PathVariable("activationToken") String activationToken) throws IOException {

    // With opt-in activation disabled the token is never passed to the person service, and the
    // result is forced to ERROR, which page turns into the failure page.
    AccountActivationResult result = _settings.isActivationViaOptInEnabled() ? _personService.activateAccount(activationToken) : AccountActivationResult.ERROR;

    // A page is rendered whatever the outcome; only its type changes. The authorization context is
    // fetched after the activation attempt.
    return _jucoNgService.loginNgPage(page(result), JucoNgService.EMPTY_PARAMS, request, response,
        _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser());
  }

  /**
   * Maps an activation result to the page to render. Only ACCOUNT_BLOCKED and READY_FOR_LOGIN have
   * their own pages; for example, ERROR falls through to ACCOUNT_ACTIVATION_FAILURE.
   */
  @Nonnull
  private static LoginNgPage page(@Nonnull AccountActivationResult result) {
    switch (result) {
      case ACCOUNT_BLOCKED:
        return LoginNgPage.ACCOUNT_ACTIVATION_BLOCKED;

      case READY_FOR_LOGIN:
        return LoginNgPage.ACCOUNT_ACTIVATION_SUCCEED;

      // Catches every result without its own case, so any other enum value also shows the failure
      // page.
      default:
        return LoginNgPage.ACCOUNT_ACTIVATION_FAILURE;
    }
  }

}
