/*
 * Serves the login page under /auth: a GET to /auth/login renders the oauth_login_page view with a
 * model built per request. The model carries an error flag when the failure parameter is present,
 * the form's post target and colours and logo read from the legacy theme. The public constants let
 * other code build the same URLs, such as the failure redirect, that this page reads back.
 */
package de.braretix.auth.controller;

import de.braretix.onx.design.shared.ImageAttributeToStorageServerUrlVisitor;
import de.braretix.onx.design.shared.model.Theme;
import de.braretix.onx.design.shared.model.ThemeAttribute;
import de.braretix.onx.design.shared.model.ThemeAttributeType;
import de.braretix.onx.design.shared.model.ThemeAttributeVisitor;
import de.braretix.onx.tenantdesign.ThemeService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/auth")
@ParametersAreNonnullByDefault
public class OAuthLoginController {

  public static final String USERNAME_PARAMETER = "j_username";
  public static final String PASSWORD_PARAMETER = "j_password";
  public static final String OAUTH_LOGIN_URL = "/auth/login";
  /**
   * Resolves to "/auth/login.do", the form target; the context path is added per request.
   */
  public static final String OAUTH_LOGIN_ACTION = OAUTH_LOGIN_URL + ".do";
  public static final String AUTH_ERROR_PARAM = "authorization_error";
  /**
   * Resolves to "/auth/login?authorization_error=true"; redirecting there makes the next render
   * set authError.
   */
  public static final String OAUTH_FAILURE_URL = OAUTH_LOGIN_URL + "?" + AUTH_ERROR_PARAM + "=true";

  private final ThemeService _themeService;

  @Autowired
  public OAuthLoginController(final ThemeService themeService) {
    _themeService = themeService;
  }

  @Nonnull
  @GetMapping("/login")
  public ModelAndView login(HttpServletRequest request) {
    // The model is rebuilt on every request, so theme changes show up without a restart.
    return new ModelAndView("oauth_login_page", loginParameters(request));
  }

  @Nonnull
  private Map<String, Object> loginParameters(HttpServletRequest request) {
    HashMap<String, Object> parameters = new HashMap<>();

    // Any value counts, even "false" or empty; only absence of the parameter leaves authError
    // unset.
    boolean hasAuthError = (request.getParameter(AUTH_ERROR_PARAM) != null);
    if (hasAuthError) {
      parameters.put("authError", Boolean.TRUE);
    }
    // With context path "/app" this gives "/app/auth/login.do", so the form still posts correctly
    // when the application is not deployed at the root.
    String loginAction = request.getContextPath() + OAUTH_LOGIN_ACTION;
    parameters.put("loginAction", loginAction);
    addLoginThemeAttributes(parameters);
    return parameters;
  }

  private void addLoginThemeAttributes(Map<String, Object> model) {
    // A null argument is passed, so the theme is chosen without any request-specific input.
    final Theme legacyTheme = _themeService.getLegacyTheme(null);

    final ThemeAttribute logo = legacyTheme.getAttribute(ThemeAttributeType.NG_LOGIN_PAGE_LOGO);
    if (logo != null) {
      String logoFileName = logo.getValue();
      // The stored value is treated as a file name and turned into a URL by the visitor, not put
      // into the model as is.
      final ThemeAttributeVisitor<String> visitor = new ImageAttributeToStorageServerUrlVisitor(logoFileName);
      String logoPath = ThemeAttributeType.NG_LOGIN_PAGE_LOGO.accept(visitor);
      model.put("logo", logoPath);
    }

    // Each attribute missing from the theme leaves its key out of the model, so the template must
    // handle absent keys and use its own defaults.
    addThemeAttribute(model, "backgroundGradientStartColor", legacyTheme, ThemeAttributeType.NG_LOGIN_PAGE_BACKGROUND_GRADIENT_START_COLOR);
    addThemeAttribute(model, "backgroundGradientEndColor", legacyTheme, ThemeAttributeType.NG_LOGIN_PAGE_BACKGROUND_GRADIENT_END_COLOR);
    addThemeAttribute(model, "buttonBackgroundColor", legacyTheme, ThemeAttributeType.NG_LOGIN_BUTTON_BACKGROUND_COLOR);
    addThemeAttribute(model, "buttonTextColor", legacyTheme, ThemeAttributeType.NG_LOGIN_BUTTON_TEXT_COLOR);
    addThemeAttribute(model, "linkColor", legacyTheme, ThemeAttributeType.NG_LOGIN_LINK_COLOR);
    addThemeAttribute(model, "textColor", legacyTheme, ThemeAttributeType.NG_LOGIN_TEXT_COLOR);
  }

  private void addThemeAttribute(Map<String, Object> model,
                                 String name,
                                 Theme theme,
                                 ThemeAttributeType attributeType) {
    // Copies a single theme value under the given model key, doing nothing when the theme lacks
    // that attribute.
    final ThemeAttribute attribute = theme.getAttribute(attributeType);
    if (attribute == null) {
      return;
    }

    model.put(name, attribute.getValue());
  }

}
