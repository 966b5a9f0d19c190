/*
 * Exercises form login on /login/authorize with persons inserted through WebAppTest, then the
 * login and logout pages, the JSON login configuration, the external login error pages and the
 * separate OAuth login form. Several tests switch settings such as newLoginPage.enabled partway
 * through; WebAppTest deletes every setting after each test, so each test starts from the
 * defaults. Sessions are MockHttpSession objects passed explicitly, so a sign-in or a failed
 * attempt is seen only by later requests given the same session object.
 */
package de.braretix.onx;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.LockedException;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.util.NestedServletException;


/**
 * Login, logout, the login configuration and the OAuth login page.
 */
class LoginTest extends WebAppTest {

  @Test
  void loginPageSignsInWithTheJustIdCookieAndSendsSignedInUsersToTheApp() throws Exception {
    final MvcResult page = mvc.perform(get("/login"))
        .andExpect(status().isOk())
        .andExpect(view().name("login_page"))
        .andExpect(model().attribute("authorizeAction", "/login/authorize"))
        .andReturn();
    // the page lists the login theme's CSS group, which wro4j serves
    @SuppressWarnings("unchecked")
    final Set<String> css = (Set<String>) page.getModelAndView().getModel().get("cssFiles");
    // Only the prefix before the double underscore is matched, so whatever follows it in the URL
    // does not matter; orElseThrow fails the test if the page lists no such stylesheet.
    final String theme = css.stream().filter(url -> url.contains("/assets/juco-ng-login-theme__")).findFirst()
        .orElseThrow();
    // Serving the stylesheet through MockMvc relies on WebAppTest's initWroFilter having
    // initialised the wro filter before this test ran.
    mvc.perform(get(theme)).andExpect(status().isOk()).andExpect(content().string(containsString("login-box")));

    final long person = person("ACTIVE", false);
    final MockHttpSession session = new MockHttpSession();
    // The correct password redirects to /html and leaves the authentication in this session, which
    // the next request reuses.
    mvc.perform(post("/login/authorize").session(session).param("username", email(person)).param("password", PASSWORD))
        .andExpect(redirectedUrl("/html"));
    // With an authenticated session, /login no longer shows the form but redirects to the app and
    // sets just-id, the cookie that WebAppTest's token() reads.
    mvc.perform(get("/login").session(session))
        .andExpect(redirectedUrl("/html"))
        .andExpect(cookie().exists("just-id"));
    // remember-me signs in without a session, and the just-id cookie comes with it
    final MvcResult remembered = mvc.perform(post("/login/authorize").param("username", email(person))
        .param("password", PASSWORD).param("remember-me", "on")).andReturn();
    // Only the remember-me cookie is sent here, with no session, so the redirect shows that this
    // cookie alone signs the person in.
    mvc.perform(get("/login").cookie(remembered.getResponse().getCookie("remember-me")))
        .andExpect(redirectedUrl("/html"))
        .andExpect(cookie().exists("just-id"));
    // the iframe form names its own target
    mvc.perform(post("/login/authorize").param("username", email(person)).param("password", PASSWORD)
        .param("target", "/login/success")).andExpect(redirectedUrl("/login/success"));
    // Requested without session or cookie, so the success view is expected to be reachable while
    // signed out.
    mvc.perform(get("/login/success")).andExpect(view().name("login_success"));
  }

  @Test
  void failedSignInReachesTheLoginPages() throws Exception {
    final long person = person("ACTIVE", false);
    final MockHttpSession session = new MockHttpSession();
    // The failed attempt goes into the same session so that the following /login request can
    // report it.
    mvc.perform(post("/login/authorize").session(session).param("username", email(person)).param("password", "wrong"))
        .andExpect(redirectedUrl("/login"));
    // the old page answers 200 with the generalized error header
    mvc.perform(get("/login").session(session))
        .andExpect(status().isOk())
        .andExpect(header().string("loginErrorCode", "BAD_PASSWORD_OR_USERNAME"));
    // the new login page: 401 with an error, else a redirect
    setting("newLoginPage.enabled", "true");
    // With the new page enabled, the session still holding the failed attempt gets 401, while the
    // request below without a session is only redirected.
    mvc.perform(get("/login").session(session)).andExpect(status().isUnauthorized());
    mvc.perform(get("/login")).andExpect(redirectedUrl("/login"));
    // the iframe form is not served with the new login page
    assertThrows(NestedServletException.class, () -> mvc.perform(get("/login/show")));
    // Switched back here rather than left to the cleanup, because the iframe form is checked again
    // in this same test.
    setting("newLoginPage.enabled", "false");
    mvc.perform(get("/login/show")).andExpect(view().name("login_form"));

    final MockHttpSession blocked = new MockHttpSession();
    mvc.perform(post("/login/authorize").session(blocked).param("username", email(person("BLOCKED", false)))
        .param("password", PASSWORD)).andExpect(redirectedUrl("/login"));
    // A BLOCKED person is refused even with the right password; the rejection is kept in the
    // session under Spring Security's last-exception attribute.
    assertNotNull(blocked.getAttribute("SPRING_SECURITY_LAST_EXCEPTION"));
  }

  @Test
  void externalLoginPagesAndTheirErrors() throws Exception {
    mvc.perform(get("/external/login")).andExpect(content().string("external login triggered"));
    mvc.perform(get("/external/login/success")).andExpect(content().string("external login succeeded"));
    mvc.perform(get("/login/sso")).andExpect(content().string("ok"));
    // The exception is put as a request attribute under the name Spring Security uses, and its
    // type picks the title: LockedException gives "Account blocked", AccountExpiredException
    // "Account inactive".
    mvc.perform(get("/external/login/error").header("Accept-Language", "en")
        .requestAttr("SPRING_SECURITY_LAST_EXCEPTION", new LockedException("locked")))
        .andExpect(model().attribute("title", "Account blocked"));
    mvc.perform(get("/external/login/error").header("Accept-Language", "en")
        .requestAttr("SPRING_SECURITY_LAST_EXCEPTION", new AccountExpiredException("expired")))
        .andExpect(model().attribute("title", "Account inactive"));
    // With type=unfe the objectGUID value is put into the description, here g-1; the page also
    // links the main juco asset group.
    mvc.perform(get("/external/login/error?type=unfe&objectGUID=g-1").header("Accept-Language", "en"))
        .andExpect(status().isOk())
        .andExpect(model().attribute("description", "No account belongs to the directory entry g-1."))
        .andExpect(content().string(containsString("/assets/juco__")));
    // Without objectGUID the German description shows ??? where the directory entry would be
    // named.
    mvc.perform(get("/external/login/error?type=unfe").header("Accept-Language", "de"))
        .andExpect(model().attribute("description", "Zum Verzeichniseintrag ??? gehört kein Konto."));
    // Neither an exception nor a type falls back to the generic failure title.
    mvc.perform(get("/external/login/error").header("Accept-Language", "en"))
        .andExpect(model().attribute("title", "Sign-in failed"));
  }

  @Test
  void logoutLoginConfigAndLegalAgreement() throws Exception {
    // Logout redirects to an absolute URL rather than a path within the app.
    mvc.perform(get("/logout")).andExpect(redirectedUrl("http://localhost:8080/toro"));
    // the installation's base URL answers as the shell page
    mvc.perform(get("/")).andExpect(view().name("login_page"));
    // With default settings the login page links both password reset and activation.
    mvc.perform(get("/login")).andExpect(content().string(containsString("/requestNewPassword")))
        .andExpect(content().string(containsString("/requestActivation")));
    mvc.perform(get("/login/config").header("Accept-Language", "en"))
        .andExpect(jsonPath("$.activationPossible").value(true))
        .andExpect(jsonPath("$.requestNewPasswordPossible").value(true))
        .andExpect(jsonPath("$.platformTitle").value("onx"))
        // pages with a blank title are left out
        .andExpect(jsonPath("$.footerLinks[*].key").value(org.hamcrest.Matchers.contains("TERMS", "PRIVACY",
            "IMPRINT", "HELP", "PRESS", "ABOUT")))
        .andExpect(jsonPath("$.footerLinks[0].text").value("These terms govern the use of this platform."));
    // Turning off both settings clears both flags in the JSON config and removes both links from
    // the page below.
    setting("passwordReset.enabled", "false");
    setting("activation.optIn.enabled", "false");
    mvc.perform(get("/login/config"))
        .andExpect(jsonPath("$.activationPossible").value(false))
        .andExpect(jsonPath("$.requestNewPasswordPossible").value(false));
    mvc.perform(get("/login")).andExpect(content().string(not(containsString("/requestNewPassword"))))
        .andExpect(content().string(not(containsString("/requestActivation"))));
    mvc.perform(get("/login/legalAgreement").header("Accept-Language", "de"))
        .andExpect(jsonPath("$.header").value("Nutzungsbedingungen"));
  }

  @Test
  void oauthLoginPageShowsTheErrorOfAFailedLogin() throws Exception {
    // Before any failed attempt the page carries no auth-error marker.
    mvc.perform(get("/auth/login"))
        .andExpect(view().name("oauth_login_page"))
        .andExpect(model().attribute("loginAction", "/auth/login.do"))
        .andExpect(model().attribute("buttonBackgroundColor", "#0a6ebd"))
        .andExpect(content().string(not(containsString("auth-error"))));
    // The OAuth form uses the j_username and j_password parameter names; an unknown user is sent
    // back with authorization_error=true, and only that flag makes the page show the marker.
    mvc.perform(post("/auth/login.do").param("j_username", "nobody@example.org").param("j_password", "wrong"))
        .andExpect(redirectedUrl("/auth/login?authorization_error=true"));
    mvc.perform(get("/auth/login?authorization_error=true")).andExpect(content().string(containsString("auth-error")));
    final long person = person("ACTIVE", false);
    // An existing ACTIVE person with the shared password is sent on to the app.
    mvc.perform(post("/auth/login.do").param("j_username", email(person)).param("j_password", PASSWORD))
        .andExpect(redirectedUrl("/html"));
  }

}
