/*
 * Serves the login-related HTTP endpoints: logout, fixed plain-text endpoints for SSO and external
 * login, HTML views for the login page, the login iframe and the error page after a failed
 * external login, and JSON data (page config, legal agreement) for the login page. The HTML
 * handlers resolve an AuthorizationCheckContext from the session provider and hand it, with
 * request and response, to FrontendLoginService to build the view model. The Settings flag for the
 * new login page changes two handlers: the iframe throws, and the login page writes the response
 * itself instead of returning a view. Localized texts come from I18nService proxies created for
 * the request's language as resolved by the LocaleResolver.
 */
package de.braretix.onx.authorization.presentation.server;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;
import com.ellebex.toro.common.shared.i18n.FooterpagesConstants;
import com.ellebex.toro.common.shared.i18n.LoginConstants;
import com.ellebex.toro.common.shared.model.LegalAgreement;
import com.ellebex.toro.common.shared.model.LoginFooterConfig;
import com.ellebex.toro.common.shared.model.LoginFooterPage;
import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.auth.AuthenticationUtils;
import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.authorization.business.FrontendLoginService;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.business.I18nService;
import de.braretix.onx.common.business.ServerUrlUtil;
import de.braretix.onx.common.presentation.server.util.RedirectUtil;
import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.design.shared.model.StaticWebResource;
import de.braretix.onx.design.shared.model.WebResource;
import de.braretix.onx.server.LoginPageVisibilityService;
import de.braretix.onx.server.model.LoginConfig;
import de.braretix.onx.server.model.LoginPageConfig;
import de.braretix.web.design.WebResourceHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ModelAndView;

@Controller
@ParametersAreNonnullByDefault
public class LoginController {

  /**
   * Both path constants are used only as request mappings below.
   */
  private static final String SUCCESS_PATH = "/login/success";
  private static final String SSO_PATH = "/login/sso";
  /**
   * Shared keys that both error helpers fill, so the error view reads the same two entries
   * whichever helper ran.
   */
  private static final String TITLE = "title";
  private static final String DESCRIPTION = "description";
  private static final Logger LOG = LoggerFactory.getLogger(LoginController.class);

  private final FrontendLoginService _loginService;
  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final LocaleResolver _localeResolver;
  private final WebResourceHandler _webResourceHandler;
  private final Settings _settings;
  private final I18nService _i18nService;
  private final LoginPageVisibilityService _loginPageVisibilityService;
  private final ServerUrlUtil _serverUrlUtil;

  /**
   * Filled by field injection after the constructor has run, so it is not available inside the
   * constructor. It is concatenated directly with the bundle file name, so a value of "/libs/"
   * yields "/libs/just-client-libs.bundle.css".
   */
  @Value("${just.client.libs.path}")
  private String _justClientLibsPath;

  @Autowired
  public LoginController(
      final FrontendLoginService loginService,
      final SessionAuthorizationContextProvider authorizationContextProvider,
      final LocaleResolver localeResolver,
      final WebResourceHandler webResourceHandler,
      final Settings settings,
      final I18nService i18nService,
      final ServerUrlUtil serverUrlUtil,
      final LoginPageVisibilityService loginPageVisibilityService) {
    _loginService = loginService;
    _authorizationContextProvider = authorizationContextProvider;
    _localeResolver = localeResolver;
    _webResourceHandler = webResourceHandler;
    _settings = settings;
    _i18nService = i18nService;
    _serverUrlUtil = serverUrlUtil;
    _loginPageVisibilityService = loginPageVisibilityService;
  }

  @RequestMapping("/logout")
  public void logout(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException {
    // The service logout runs before sendRedirect, because sendRedirect commits the response and
    // later writes to it would have no effect.
    _loginService.logout(request, response);
    response.sendRedirect(_serverUrlUtil.getSystemDomainPrefix());
  }

  @Nonnull
  @RequestMapping(value = SSO_PATH, produces = "text/plain")
  @ResponseBody
  public String showSsoPage() {
    // Only logs and returns the fixed text "ok" as text/plain.
    LOG.debug("showSsoPage");
    return "ok";
  }

  @Nonnull
  @RequestMapping(value = SUCCESS_PATH, produces = "text/html")
  public ModelAndView showSucessPage(final Model model) {
    LOG.debug("showSucessPage");

    // The view gets exactly the attributes already in the model; nothing is added here.
    return new ModelAndView("login_success", model.asMap());
  }

  @Nonnull
  @RequestMapping(value = "/login/show", produces = "text/html")
  public ModelAndView showLoginIframe(
      final HttpServletRequest request, final HttpServletResponse response) {
    // With the new login page enabled, this endpoint throws an unchecked NotImplementedException
    // instead of rendering anything.
    if(_settings.isNewLoginPageEnabled()) {
      throw new NotImplementedException("The login iframe is not yet implemented in the new login page.");
    }

    // Unlike the full login page below, the iframe model is built with the main stylesheet instead
    // of the login stylesheet.
    return new ModelAndView("login_form", _loginService.getLoginPageModel(request, response,
            StaticWebResource.JUCO_MAIN_CSS, _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser()));
  }

  /** Shows the login page, or redirects users who are already logged in. */
  @CheckForNull
  @RequestMapping(value = "/login", produces = "text/html")
  public ModelAndView showLoginPage(
      final HttpServletRequest request, final HttpServletResponse response) {
    // Works for anonymous visitors too; the same context is used for the redirect check and for
    // the classic page model.
    final AuthorizationCheckContext authCtx = _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser();

    // A user who is already authenticated never sees the form and is sent on by RedirectUtil.
    if (authCtx.isAuthenticatedUser()) {
        return RedirectUtil.redirectToToken(request, response, null);
    }

    if(_settings.isNewLoginPageEnabled()) {
      try {
        // A non-null result means an earlier authentication attempt for this request failed.
        final AuthenticationException authError = AuthenticationUtils.getAuthenticationException(request);

        if (authError != null) {
          // report the failed authentication to the client
          AuthenticationUtils.handleAuthenticationFailure(response);
        } else {
          // With no failure to report, the visitor is redirected to the path "/login".
          response.sendRedirect("/login");
        }

        // the response has already been written, so there is no model and view
        return null;
      } catch (final IOException e) {
        // Writing the failure or the redirect can throw IOException; it is logged and rethrown as
        // ServiceException.
        LOG.error("Redirect to new login page failed with exception:", e);
        throw new ServiceException(e);
      }
    }

    // Classic page: built with the login stylesheet and the context resolved above.
    return new ModelAndView("login_page", _loginService.getLoginPageModel(request, response,
        StaticWebResource.JUCO_NG_LOGIN_CSS, authCtx));
  }

  @Nonnull
  @RequestMapping(value = "/external/login", produces = "text/plain")
  @ResponseBody
  public String showExternalLoginPage(){
    // Returns a fixed text/plain body and has no other effect.
    return "external login triggered";
  }

  @Nonnull
  @RequestMapping(value = "/external/login/success", produces = "text/plain")
  @ResponseBody
  public String showExternalLoginSuccess() {
    // Returns a fixed text/plain body and has no other effect.
    return "external login succeeded";
  }

  @Nonnull
  @RequestMapping(value = "/external/login/error")
  public ModelAndView showExternalLoginErrorPage(
      @RequestParam(name = "type", defaultValue = "t") final String type,
      @RequestParam(name = "objectGUID", required = false) final String objectGUID,
      final HttpServletRequest request,
      final HttpServletResponse response) {

    // Spring Security's key for the last authentication exception; read from the request
    // attributes only, and may be null or any object.
    final Object errorAttribute = request.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
    // Only the language part is used, so a locale of de_DE selects the "de" texts.
    final String locale = _localeResolver.resolveLocale(request).getLanguage();
    final LoginConstants loginMessages = _i18nService.createProxy(LoginConstants.class, locale);
    // Both stylesheet names are resolved in one call; ImmutableMap.get returns null for a resource
    // missing from the result.
    final ImmutableMap<WebResource, String> resourceNames = _webResourceHandler.getCurrentResourceNames(
        ImmutableSet.of(StaticWebResource.JUCO_NG_LOGIN_CSS, StaticWebResource.JUCO_MAIN_CSS), request, response);

    final String mainStyleResource = resourceNames.get(StaticWebResource.JUCO_MAIN_CSS);
    final String loginStyleResource = resourceNames.get(StaticWebResource.JUCO_NG_LOGIN_CSS);

    // ImmutableMap.Builder rejects null values, so every value put here, including both stylesheet
    // names and the favicon settings, must be non-null or put throws NullPointerException.
    final ImmutableMap.Builder<String, Object> parameters = ImmutableMap.<String, Object>builder()
        .put("favIconUrl", _settings.getFavIconUrl())
        .put("favIconImageType", _settings.getFavIconImageType())
        .put("mainStyleResource", mainStyleResource)
        .put("componentsStyleResource", _justClientLibsPath + "just-client-libs.bundle.css")
        .put("loginStyleResource", loginStyleResource)
        .put("internalLogin", loginMessages.toInternalLoginAfterFailedExternalLogin());

    // Exactly one helper fills TITLE and DESCRIPTION, which keeps build() from failing on
    // duplicate keys. A locked, expired or disabled account wins over the type parameter: a
    // LockedException with type "unfe" still shows the blocked-user texts.
    if (!parametersForInternalException(errorAttribute, loginMessages, parameters)) {
      parametersForErrorType(type, objectGUID, loginMessages, parameters);
    }

    return new ModelAndView("external_login_error", parameters.build());
  }

  @Nonnull
  @GetMapping("/login/config")
  @ResponseBody
  public LoginConfig getLoginConfig(HttpServletRequest request) {
    // The visibility service decides, for this context, whether account activation and requesting
    // a new password are offered; the footer and the platform title are added to those two flags.
    final AuthorizationCheckContext authCtx = _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser();
    final LoginPageConfig loginPageConfig = _loginPageVisibilityService.getLoginPageConfig(authCtx);
    final List<LoginFooterConfig> footerLinks = getFooterLinks(request);
    final String platformTitle = _settings.getDefaultSiteTitle();

    return new LoginConfig(
        loginPageConfig.isAccountActivationPossible(),
        loginPageConfig.isRequestNewPasswordPossible(),
        footerLinks, platformTitle);
  }

  @Nonnull
  @GetMapping("/login/legalAgreement")
  @ResponseBody
  public LegalAgreement getLegalAgreement(HttpServletRequest request) {
    // The header and the text come from the same language proxy.
    final String locale = _localeResolver.resolveLocale(request).getLanguage();
    final BasicConstants basicConstants = _i18nService.createProxy(BasicConstants.class, locale);

    return new LegalAgreement(basicConstants.legalAgreementHeader(), basicConstants.legalAgreementText());
  }

  @Nonnull
  private List<LoginFooterConfig> getFooterLinks(HttpServletRequest request) {
    // Only the language is used, as in the error page handler.
    final String locale = _localeResolver.resolveLocale(request).getLanguage();

    final FooterpagesConstants footer = _i18nService.createProxy(FooterpagesConstants.class, locale);

    return createFooterConfig(footer);
  }

  /**
   * Returns true only when it added title and description; for null or any other exception type,
   * instanceof is false and nothing is added.
   */
  private boolean parametersForInternalException(final Object exception,
      final LoginConstants loginMessages,
      final ImmutableMap.Builder<String, Object> parameters) {
    // Checked first, so a LockedException always gets the blocked-user texts.
    if (exception instanceof LockedException) {
      parameters.put(TITLE, loginMessages.blockedUserTitle());
      parameters.put(DESCRIPTION, loginMessages.blockedUserDescription());
    } else if (exception instanceof AccountExpiredException || exception instanceof DisabledException) {
      parameters.put(TITLE, loginMessages.inactivateUserTitle());
      parameters.put(DESCRIPTION, loginMessages.inactivateUserDescription());
    } else {
      return false;
    }
    return true;
  }

  private void parametersForErrorType(final String type,
                                      @Nullable final String objectGUID,
                                      final LoginConstants loginMessages,
                                      final ImmutableMap.Builder<String, Object> parameters) {
    // Only the exact value "unfe" selects the unknown-user texts; the default "t" and any other
    // value fall through to the generic error texts.
    if ("unfe".equals(type)) {
      parameters.put(TITLE, loginMessages.unknownUserTitle());
      // A missing objectGUID is shown as "???" instead of null.
      parameters.put(DESCRIPTION, loginMessages.unknownUserDescription(MoreObjects.firstNonNull(objectGUID, "???")));
    } else {
      parameters.put(TITLE, loginMessages.otherLoginErrorTitle());
      parameters.put(DESCRIPTION, loginMessages.otherLoginErrorDescription());
    }
  }

  @Nonnull
  private List<LoginFooterConfig> createFooterConfig(final FooterpagesConstants footer) {
    // Pages are added in a fixed order: terms, privacy, imprint, help, press, about, articles of
    // association. A page appears only when its localized title is not blank, so an empty list is
    // returned when every title is blank. Each title and text must be non-null, since isBlank is
    // called on them.
    final List<LoginFooterConfig> config = new ArrayList<>();

    // AGB term of agreement
    if (!footer.agb().isBlank()) {
      // The seven parts are joined in this order into one text.
      final String[] texts = {
          footer.agbTextPart1(), footer.agbTextPart2(), footer.agbTextPart3(), footer.agbTextPart4(),
          footer.agbTextPart5(), footer.agbTextPart6(), footer.agbTextPart7()
      };
      // The page body is the joined parts; blank parts are left out in getFooterConfigItem.
      config.add(getFooterConfigItem(LoginFooterPage.TERMS, footer.agb(), texts));
    }

    // privacy protection
    if (!footer.datenschutz().isBlank()) {
      // The four privacy parts are joined in this order.
      final String[] texts = {
          footer.datenschutzTextPart1(), footer.datenschutzTextPart2(), footer.datenschutzTextPart3(),
          footer.datenschutzTextPart4()
      };
      config.add(getFooterConfigItem(LoginFooterPage.PRIVACY, footer.datenschutz(), texts));
    }

    // imprint
    if (!footer.impressum().isBlank()) {
      // Single-part pages still go through the same joining, so a blank text gives an empty body.
      final String[] texts = { footer.impressumText()
      };
      config.add(getFooterConfigItem(LoginFooterPage.IMPRINT, footer.impressum(), texts));
    }

    // help
    if (!footer.hilfe().isBlank()) {
      final String[] texts = { footer.hilfeText()
      };
      config.add(getFooterConfigItem(LoginFooterPage.HELP, footer.hilfe(), texts));
    }

    // press
    if (!footer.presse().isBlank()) {
      final String[] texts = { footer.presseText()
      };
      config.add(getFooterConfigItem(LoginFooterPage.PRESS, footer.presse(), texts));
    }

    // about
    if (!footer.uebertoro().isBlank()) {
      // The first about part has no number; the three parts are joined in this order.
      final String[] texts = {
          footer.uebertoroText(), footer.uebertoroTextPart2(), footer.uebertoroTextPart3()
      };
      config.add(getFooterConfigItem(LoginFooterPage.ABOUT, footer.uebertoro(), texts));
    }

    // articles of association
    if (!footer.articlesOfAssociation().isBlank()) {
      final String[] texts = { footer.articlesOfAssociationText()
      };
      config.add(getFooterConfigItem(LoginFooterPage.ARTICLES_OF_ASSOCIATION, footer.articlesOfAssociation(), texts));
    }

    return config;
  }

  @Nonnull
  private LoginFooterConfig getFooterConfigItem(final LoginFooterPage key, final String title, final String[] flowTexts) {
    // Parts are appended with no separator and keep their own whitespace; blank ones are skipped.
    // Example: {"A ", "  ", "B"} gives "A B".
    final StringBuilder builder = new StringBuilder();

    for(final String item : flowTexts) {
      // don't add already blank Strings
      if(!item.isBlank()) {
        builder.append(item);
      }
    }

    return new LoginFooterConfig(key, title, builder.toString());
  }
}
