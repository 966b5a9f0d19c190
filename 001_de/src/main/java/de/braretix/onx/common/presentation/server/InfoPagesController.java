/*
 * Serves seven footer information pages (terms, privacy, imprint, help, press, about, articles of
 * association) as text/html. Each handler first checks the settings flag for the new login page.
 * When the flag is on, the handler redirects to that page's entry in LoginNgPage and returns null,
 * because the redirect has already committed the response. Otherwise the handler passes a title
 * message key and an ordered list of text part keys to getModelAndView. That method merges the
 * keys with the login page resources into the model for the "info" view.
 */
package de.braretix.onx.common.presentation.server;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.design.shared.model.StaticWebResource;
import de.braretix.onx.server.JucoNgService;
import de.braretix.onx.server.model.LoginNgPage;

import java.io.IOException;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to get Imprint, ToC etc information.
 */
@Controller
@ParametersAreNonnullByDefault
public class InfoPagesController {

  /**
   * Supplies the login page resources that every info page model starts from; see getModelAndView.
   */
  private final JucoNgService _jucoNgService;
  /**
   * Provides the authorization context that goes with the resource request, obtained for a visitor
   * who may or may not be logged in.
   */
  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  /**
   * The flag is queried on each request rather than once at construction, so each handler acts on
   * its value at call time.
   */
  private final Settings _settings;

  /**
   * Spring injects all three collaborators through this constructor.
   */
  @Autowired
  public InfoPagesController(final JucoNgService jucoNgService,
                             final SessionAuthorizationContextProvider authorizationContextProvider,
                             final Settings settings) {
    _jucoNgService = jucoNgService;
    _authorizationContextProvider = authorizationContextProvider;
    _settings = settings;
  }

  /**
   * Returns null after redirecting when the new login page is enabled. Otherwise it builds the
   * legacy view from the terms title key and seven text part keys.
   */
  @CheckForNull
  @RequestMapping(value = "/terms", produces = "text/html")
  public ModelAndView terms(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    if (_settings.isNewLoginPageEnabled()) {
      response.sendRedirect(LoginNgPage.FOOTER_TERMS.getNewLoginPageUrl());
      return null;
    }
    // The parts are kept in list order, agbTextPart1 through agbTextPart7, so adding a part means
    // appending its key at the right position.
    return getModelAndView(request, response, "FooterpagesConstants.agb",
                           ImmutableList.of("FooterpagesConstants.agbTextPart1",
                             "FooterpagesConstants.agbTextPart2",
                             "FooterpagesConstants.agbTextPart3",
                             "FooterpagesConstants.agbTextPart4",
                             "FooterpagesConstants.agbTextPart5",
                             "FooterpagesConstants.agbTextPart6",
                             "FooterpagesConstants.agbTextPart7"));

  }

  /**
   * Follows the same redirect-or-render pattern as terms, with the privacy title and four text
   * part keys.
   */
  @CheckForNull
  @RequestMapping(value = "/privacy", produces = "text/html")
  public ModelAndView privacy(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    if (_settings.isNewLoginPageEnabled()) {
      response.sendRedirect(LoginNgPage.FOOTER_PRIVACY.getNewLoginPageUrl());
      return null;
    }

    return getModelAndView(request, response, "FooterpagesConstants.datenschutz", ImmutableList.of(
      "FooterpagesConstants.datenschutzTextPart1", "FooterpagesConstants.datenschutzTextPart2",
      "FooterpagesConstants.datenschutzTextPart3", "FooterpagesConstants.datenschutzTextPart4"));
  }

  /**
   * Uses a single text key; the redirect target is the imprint entry of LoginNgPage.
   */
  @CheckForNull
  @RequestMapping(value = "/imprint", produces = "text/html")
  public ModelAndView imprint(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    if (_settings.isNewLoginPageEnabled()) {
      response.sendRedirect(LoginNgPage.FOOTER_IMPRINT.getNewLoginPageUrl());
      return null;
    }

    return getModelAndView(request, response, "FooterpagesConstants.impressum",
                           ImmutableList.of("FooterpagesConstants.impressumText"));

  }

  /**
   * Uses a single text key, with the help entry as the redirect target.
   */
  @CheckForNull
  @RequestMapping(value = "/help", produces = "text/html")
  public ModelAndView help(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    if (_settings.isNewLoginPageEnabled()) {
      response.sendRedirect(LoginNgPage.FOOTER_HELP.getNewLoginPageUrl());
      return null;
    }

    return getModelAndView(request, response, "FooterpagesConstants.hilfe",
                           ImmutableList.of("FooterpagesConstants.hilfeText"));

  }


  /**
   * Uses a single text key, with the press entry as the redirect target.
   */
  @CheckForNull
  @RequestMapping(value = "/press", produces = "text/html")
  public ModelAndView press(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    if (_settings.isNewLoginPageEnabled()) {
      response.sendRedirect(LoginNgPage.FOOTER_PRESS.getNewLoginPageUrl());
      return null;
    }

    return getModelAndView(request, response, "FooterpagesConstants.presse",
                           ImmutableList.of("FooterpagesConstants.presseText"));

  }

  /**
   * Uses three text keys; the first has no Part suffix, while the next two are numbered 2 and 3.
   */
  @CheckForNull
  @RequestMapping(value = "/about", produces = "text/html")
  public ModelAndView about(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    if (_settings.isNewLoginPageEnabled()) {
      response.sendRedirect(LoginNgPage.FOOTER_ABOUT.getNewLoginPageUrl());
      return null;
    }
    return getModelAndView(request, response, "FooterpagesConstants.uebertoro",
                           ImmutableList.of("FooterpagesConstants.uebertoroText",
                             "FooterpagesConstants.uebertoroTextPart2",
                             "FooterpagesConstants.uebertoroTextPart3"));
  }

  /**
   * Uses a single text key, with the articles of association entry as the redirect target.
   */
  @CheckForNull
  @RequestMapping(value = "/articlesOfAssociation", produces = "text/html")
  public ModelAndView articlesOfAssociation(final HttpServletRequest request,
                                            final HttpServletResponse response) throws IOException {
    if (_settings.isNewLoginPageEnabled()) {
      response.sendRedirect(LoginNgPage.FOOTER_ARTICLES_OF_ASSOCIATION.getNewLoginPageUrl());
      return null;
    }
    return getModelAndView(request, response, "FooterpagesConstants.articlesOfAssociation",
                           ImmutableList.of("FooterpagesConstants.articlesOfAssociationText"));
  }

  /**
   * Builds the model by copying every entry of the login page resources first, then adding
   * titleKey and textKeys as message keys, not resolved text. ImmutableMap.Builder throws on build
   * when a key repeats, so the resource map must not itself contain either of these two keys.
   */
  private @Nonnull ModelAndView getModelAndView(@Nonnull HttpServletRequest request,
                                                @Nonnull HttpServletResponse response,
                                                final String titleKey,
                                                final List<String> textKeys) {
    final ImmutableMap.Builder<String, Object> model = ImmutableMap.builder();
    // Requests the login page CSS resource for the caller's authorization context, passing the
    // request and response through unchanged.
    model.putAll(_jucoNgService.getLoginNgResources(request, response, StaticWebResource.JUCO_NG_LOGIN_CSS,
                                            _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser()));
    model.put("titleKey", titleKey);
    model.put("textKeys", textKeys);
    return new ModelAndView("info", model.build());
  }
}
