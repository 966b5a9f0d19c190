/*
 * MockMvc tests of the shell page at /html, built on WebAppTest's helpers. They check which
 * scripts, styles, context and feature flags the page gets from the tenant's apps and settings.
 * They also cover sign-in, terms acceptance with one-time login codes, and the react-mode cookie.
 * Every wro4j asset URL must answer, and a theme's URL changes only after a theme update or reload
 * event. The i18n script must return the texts of each requested language. Tenant apps are deleted
 * after each test.
 */
package de.braretix.onx;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

import org.gwtwidgets.server.spring.ServletUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import de.braretix.onx.admin.LessResourceReloadSource;
import de.braretix.onx.design.business.ThemeUpdateSource;
import de.braretix.onx.design.shared.model.StaticWebResource;
import de.braretix.onx.design.shared.model.ThemeId;
import de.braretix.onx.design.shared.model.ThemeWebResource;
import de.braretix.onx.design.shared.model.WebResource;
import de.braretix.web.design.WebResourceHandler;

/**
 * The app shell page at /html, its terms page, the wro4j assets and the i18n script.
 */
class AppShellTest extends WebAppTest {

  /**
   * The theme whose CSS the asset test reads and changes. Its NG_LOGIN_TEXT_COLOR is expected to
   * start at #333333 and is always put back to that value.
   */
  private static final ThemeId DEFAULT_THEME = new ThemeId(UUID.fromString("00000000-0000-4000-8000-000000000001"));

  @Autowired
  private WebResourceHandler _webResourceHandler;
  @Autowired
  private ThemeUpdateSource _themeUpdateSource;
  @Autowired
  private LessResourceReloadSource _lessResourceReloadSource;
  @Autowired
  private ServletContext _servletContext;

  @AfterEach
  void resetTenant() {
    // Removes the apps added by a test, so the next test starts with no tenant apps.
    jdbc.update("DELETE FROM tenant_app");
  }

  @Test
  void signedInUserGetsTheShellPageWithTheAppsOfTheTenant() throws Exception {
    // Four apps are enabled. For this person the admin bundle stays out, as admin does in
    // availableApps, which lists the other three alphabetically rather than in insert order.
    for (String app : List.of("tasks", "wiki", "admin", "conversations")) {
      jdbc.update("INSERT INTO tenant_app (tenant_id, app_id) VALUES (?, ?)", TENANT, app);
    }
    final MockHttpSession session = signIn(person("ACTIVE", false));
    // appColorsConfig carries one colour per listed app. The rendered page also includes the juco
    // and default theme CSS groups as hashed /assets URLs.
    mvc.perform(get("/html").session(session))
        .andExpect(view().name("just"))
        .andExpect(model().attribute("scriptFiles", allOf(hasItem("/tasks/bundles/tasks.bundle.js"),
            hasItem("/wiki/bundles/wiki.bundle.js"), not(hasItem("/admin/bundles/admin.bundle.js")),
            not(hasItem("/people/bundles/people.bundle.js")),
            hasItem("http://localhost:" + frontend.port() + "/connect/connect.js"),
            not(hasItem("/chat/bundles/chat.bundle.js")),
            hasItem("http://localhost:" + frontend.port() + "/just-client-libs/just-client-libs.bundle.js"),
            hasItem(startsWith("/api/v1/i18n/translation/jucoNgI18n.js?ns=")), hasItem(startsWith("/assets/libraries__")))))
        .andExpect(model().attribute("cssFiles", hasItem("/connect/styles/connect.css")))
        .andExpect(model().attribute("justContext", containsString("\"availableApps\":[{\"id\":\"conversations\"},{\"id\":\"tasks\"},{\"id\":\"wiki\"}]")))
        .andExpect(model().attribute("appColorsConfig", "{\"appColors\":{\"conversations\":\"#0a6ebd\","
            + "\"tasks\":\"#2f9e44\",\"wiki\":\"#f08c00\"}}"))
        .andExpect(model().attribute("featureToggleJson", containsString("\"chatUserGroupsEnabled\":true")))
        .andExpect(model().attribute("i18nParams", startsWith("locale=de&hash=")))
        .andExpect(content().string(allOf(containsString("onx wird geladen"), containsString("/assets/juco__"),
            containsString("/assets/theme-" + DEFAULT_THEME + "__"), containsString("\"USER_MAY_CHAT\":true"),
            containsString("\"PLATFORM_VERSION\":\"1.0.0-SNAPSHOT\""), containsString("window.customerScript = true;"),
            containsString("<script src=\"/context/bundles/context.bundle.js\"></script>"))));
    // the Opticon chat app replaces Connect
    setting("chat.opticon.enabled", "true");
    // The same session is reused, so the changed setting applies on the next request without
    // signing in again.
    mvc.perform(get("/html").session(session))
        .andExpect(model().attribute("scriptFiles", allOf(hasItem("/chat/bundles/chat.bundle.js"),
            not(hasItem("http://localhost:" + frontend.port() + "/connect/connect.js")))))
        .andExpect(model().attribute("cssFiles", not(hasItem("/connect/styles/connect.css"))));
  }

  @Test
  void anonymousUsersSignInAndReactModeSwitchesTheBundles() throws Exception {
    // An anonymous user gets the login page. The new login page turns that into a redirect, and
    // with ADFS also on, the redirect_to_adfs view takes precedence.
    mvc.perform(get("/html")).andExpect(view().name("login_page"));
    setting("newLoginPage.enabled", "true");
    mvc.perform(get("/html")).andExpect(redirectedUrl("/toro/login"));
    setting("adfs.enabled", "true");
    mvc.perform(get("/html"))
        .andExpect(view().name("redirect_to_adfs"))
        .andExpect(content().string(containsString("url=/authentication/adfs/authenticate")));

    // This person, created with true, does get the admin bundle, unlike the person in the first
    // test.
    final MockHttpSession session = signIn(person("ACTIVE", true));
    // The query value "dev" is stored as the cookie value "development". Sending that cookie
    // selects the dev bundle of the client libs.
    mvc.perform(get("/html?react-mode=dev").session(session)).andExpect(cookie().value("react-mode", "development"));
    mvc.perform(get("/html").session(session).cookie(new Cookie("react-mode", "development")))
        .andExpect(model().attribute("scriptFiles", allOf(hasItem("/admin/bundles/admin.bundle.js"),
            hasItem("http://localhost:" + frontend.port() + "/just-client-libs/just-client-libs.dev.bundle.js"))));
    // "prod" is stored as "production" in the same cookie.
    mvc.perform(get("/html?react-mode=prod").session(session)).andExpect(cookie().value("react-mode", "production"));
    // Logout redirects away, and the same session is then no longer signed in: /html shows the
    // ADFS redirect again.
    mvc.perform(get("/html?logout=true").session(session)).andExpect(redirectedUrl("http://localhost:8080/toro"));
    mvc.perform(get("/html").session(session)).andExpect(view().name("redirect_to_adfs"));
  }

  @Test
  void termsMustBeAcceptedWithTheLoginCode() throws Exception {
    setting("terms.acceptanceRequired", "true");
    final long person = person("ACTIVE", false);
    final MockHttpSession session = signIn(person);
    // The page language is English; the login code is read from the model, to be sent back as
    // acceptTerms.
    final String code = (String) mvc.perform(get("/html").session(session).header("Accept-Language", "en"))
        .andExpect(view().name("terms"))
        .andExpect(model().attribute("buttonBackgroundColor", "#0a6ebd"))
        .andReturn().getModelAndView().getModel().get("loginCode");
    // a wrong code shows the terms again, with a new code
    final String newCode = (String) mvc.perform(get("/html?acceptTerms=wrong").session(session))
        .andExpect(view().name("terms"))
        .andReturn().getModelAndView().getModel().get("loginCode");
    assertNotEquals(code, newCode);
    // the first code is spent
    final String lastCode = (String) mvc.perform(get("/html?acceptTerms=" + code).session(session))
        .andExpect(view().name("terms"))
        .andReturn().getModelAndView().getModel().get("loginCode");
    // The latest code is accepted; with a token the redirect keeps it as the fragment, here
    // html#start.
    mvc.perform(get("/html?token=start&acceptTerms=" + lastCode).session(session)).andExpect(redirectedUrl("html#start"));
    // Once the terms are accepted, the shell page renders normally.
    mvc.perform(get("/html").session(session)).andExpect(view().name("just"));

    setting("newLoginPage.enabled", "true");
    final long other = person("ACTIVE", false);
    // With the new login page, terms go through /account/acceptTerms/<login code>, the code being
    // the one stored on the person row.
    mvc.perform(get("/html").session(signIn(other))).andExpect(redirectedUrl("/account/acceptTerms/"
        + jdbc.queryForObject("SELECT login_code FROM person WHERE id = ?", String.class, other)));
  }

  @Test
  void assetsAnswerForEachGroupAndThemeChangesClearTheirCache() throws Exception {
    // All static groups, the default theme and an ad hoc CSS group named "custom-mobile" must each
    // resolve to a URL that answers 200.
    final List<WebResource> resources = new ArrayList<>(List.of(StaticWebResource.values()));
    resources.add(ThemeWebResource.of(DEFAULT_THEME));
    resources.add(new WebResource() {
      @Override
      public String getGroupName() {
        return "custom-mobile";
      }

      @Override
      public WebResourceType getType() {
        return WebResourceType.CSS;
      }
    });
    for (String url : urls(resources)) {
      mvc.perform(get(url)).andExpect(status().isOk());
    }
    final WebResource theme = ThemeWebResource.of(DEFAULT_THEME);
    final String before = urls(List.of(theme)).get(0);
    // ThemeCssUriLocator writes NG_LOGIN_TEXT_COLOR as the custom property --ng-login-text-color.
    mvc.perform(get(before)).andExpect(content().string(containsString("--ng-login-text-color: #333333;")));

    // the admin's services run inside a request that gwt-sl finds
    final MockHttpServletResponse response = new MockHttpServletResponse();
    // Undone in the finally block, so later tests do not run with this request bound to the
    // thread.
    RequestContextHolder.setRequestAttributes(
        new ServletRequestAttributes(new MockHttpServletRequest(_servletContext), response));
    ServletUtils.setResponse(response);
    try {
      setTextColor("#111111");
      // Changing the row alone keeps the old URL: the resolved name stays cached until an event
      // clears it.
      assertEquals(before, urls(List.of(theme)).get(0));
      // After the theme update event the URL changes, and the new URL serves #111111.
      _themeUpdateSource.fireThemeUpdated(DEFAULT_THEME, true);
      final String updated = urls(List.of(theme)).get(0);
      assertNotEquals(before, updated);
      mvc.perform(get(updated)).andExpect(content().string(containsString("--ng-login-text-color: #111111;")));

      setTextColor("#333333");
      // After the colour is put back, a reload event gives the first URL again, so the hash
      // follows the CSS content and not the event count.
      _lessResourceReloadSource.fireReloaded();
      assertEquals(before, urls(List.of(theme)).get(0));
    } finally {
      // Restores the colour even when an assertion above failed, since other tests expect #333333.
      setTextColor("#333333");
      RequestContextHolder.resetRequestAttributes();
      ServletUtils.setResponse(null);
    }
  }

  private void setTextColor(final String color) {
    jdbc.update("UPDATE theme_attribute SET value = ? WHERE theme_id = ? AND attribute_type = 'NG_LOGIN_TEXT_COLOR'",
        color, DEFAULT_THEME.getId());
  }

  private List<String> urls(final List<WebResource> resources) {
    // The map's values in iteration order; callers pass one resource and take index 0.
    return List.copyOf(_webResourceHandler.getCurrentResourceNames(resources,
        new MockHttpServletRequest(_servletContext), new MockHttpServletResponse()).values());
  }

  @Test
  void i18nScriptAnswersWithTheTextsOfTheLanguage() throws Exception {
    // With mergeNamespace=true the body assigns window.jucoNgI18n an object keyed by language,
    // here only "de".
    mvc.perform(get("/api/v1/i18n/translation/jucoNgI18n.js?ns=juco-ng-default&mergeNamespace=true&lng=de"))
        .andExpect(content().contentTypeCompatibleWith("application/javascript"))
        .andExpect(content().string(allOf(startsWith("window.jucoNgI18n = {\"de\":{"),
            containsString("\"BasicConstants.legalAgreementHeader\":\"Nutzungsbedingungen\""))));
    // In the query string "+" decodes to a space, so "en de" asks for two languages, and both
    // appear in the body.
    mvc.perform(get("/api/v1/i18n/translation/jucoNgI18n.js?ns=juco-ng-default&lng=en+de"))
        .andExpect(content().string(allOf(containsString("\"en\":{"), containsString("\"Terms of use\""),
            containsString("\"de\":{"))));
  }
}
