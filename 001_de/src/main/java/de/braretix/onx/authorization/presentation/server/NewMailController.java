/*
 * Handles the link from a mail-change confirmation: the code from the path is handed to
 * PersonService to activate the new address. Only the success flag from that call chooses which
 * login NG page is rendered. The code itself is not passed on to the page.
 */
package de.braretix.onx.authorization.presentation.server;

import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.server.JucoNgService;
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
public class NewMailController {

  /**
   * Renders the success or failure page.
   */
  private final JucoNgService _jucoNgService;

  /**
   * Performs the activation for the code.
   */
  private final PersonService _personService;

  private final SessionAuthorizationContextProvider _authorizationContextProvider;

  @Autowired
  @ParametersAreNonnullByDefault
  public NewMailController(
      final JucoNgService jucoNgService,
      final PersonService personService,
      final SessionAuthorizationContextProvider authorizationContextProvider) {
    _jucoNgService = jucoNgService;
    _personService = personService;
    _authorizationContextProvider = authorizationContextProvider;
  }

  @CheckForNull
  @RequestMapping(value = "/newMail/{code}", produces = "text/html")
  public ModelAndView activateNewMail(
      @Nonnull @PathVariable("code") final String code,
      @Nonnull final HttpServletRequest request,
      @Nonnull final HttpServletResponse response)
      throws IOException {
    // Activation runs before rendering, so the page shown reflects the outcome of this call.
    final boolean success = _personService.activateNewMail(code);
    // No extra page attributes are passed; the context is resolved for logged-in and anonymous
    // visitors alike.
    return _jucoNgService.loginNgPage(
        success ? LoginNgPage.NEW_MAIL : LoginNgPage.NEW_MAIL_FAILURE,
        JucoNgService.EMPTY_PARAMS,
        request,
        response,
        _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser());
  }
}
