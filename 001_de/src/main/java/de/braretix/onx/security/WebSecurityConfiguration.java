/*
 * Builds two ordered Spring Security filter chains and the BCrypt password encoder. The first
 * chain, at order 1, takes only requests under /auth/ and processes the OAuth login form. Every
 * other request goes to the second chain, which processes the app's own login form, handles
 * remember-me and runs the just-id cookie filters after remember-me authentication. Both chains
 * permit every request, so they sign users in but never block access. The two cookie filters are
 * also registered as servlet filter beans with registration disabled, so each runs once, inside
 * the chain.
 */
package de.braretix.onx.security;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;

import de.braretix.auth.JustIdCookieOnRememberMeFilter;
import de.braretix.auth.controller.OAuthLoginController;
import de.braretix.jwtfilter.JwtCookieRefreshFilter;
import de.braretix.onx.authorization.business.FrontendLoginService;
import de.braretix.onx.security.service.impl.JustAuthenticationDetailsSource;

/**
 * The web app's security filter chains: form login on /login/authorize (the login page and its
 * iframe form) and on /auth/login.do (the OAuth login page), remember-me, and the filters of
 * ToroSecurityConfiguration that keep the "just-id" cookie. Pages and services check the caller
 * themselves, through the authorization contexts.
 */
@Configuration
public class WebSecurityConfiguration {

  /**
   * The page a successful login lands on when no local target is given.
   */
  private static final String APP_URL = "/html";

  @Bean
  public PasswordEncoder passwordEncoder() {
    // BCrypt matches the password hashes that PersonUserDetailsService hands to Spring Security.
    return new BCryptPasswordEncoder();
  }

  @Bean
  @Order(1)
  public SecurityFilterChain oauthLoginChain(final HttpSecurity http,
      final JustAuthenticationDetailsSource detailsSource) throws Exception {
    http.requestMatchers(matchers -> matchers.antMatchers("/auth/**"))
        .csrf().disable()
        .authorizeRequests(requests -> requests.anyRequest().permitAll())
        .formLogin(form -> form.loginPage(OAuthLoginController.OAUTH_LOGIN_URL)
            .loginProcessingUrl(OAuthLoginController.OAUTH_LOGIN_ACTION)
            .usernameParameter(OAuthLoginController.USERNAME_PARAMETER)
            .passwordParameter(OAuthLoginController.PASSWORD_PARAMETER)
            .failureUrl(OAuthLoginController.OAUTH_FAILURE_URL)
            .defaultSuccessUrl(APP_URL)
            .authenticationDetailsSource(detailsSource));
    return http.build();
  }

  @Bean
  @Order(2)
  public SecurityFilterChain webChain(final HttpSecurity http, final JustAuthenticationDetailsSource detailsSource,
      @Qualifier("jwtCookieRefreshFilter") final JwtCookieRefreshFilter jwtCookieRefreshFilter,
      final JustIdCookieOnRememberMeFilter justIdCookieOnRememberMeFilter,
      @Value("${auth.rememberMe.key}") final String rememberMeKey) throws Exception {
    // The two addFilterAfter calls fix the order: remember-me authentication first, then the
    // just-id cookie filter, then the JWT refresh filter. Each one therefore runs after the step
    // before it.
    http.csrf().disable()
        // the client frames the info pages (FooterContentHandler)
        .headers(headers -> headers.frameOptions().sameOrigin())
        .authorizeRequests(requests -> requests.anyRequest().permitAll())
        .formLogin(form -> form.loginPage("/login")
            .loginProcessingUrl(FrontendLoginService.AUTHORIZE_PATH)
            // the iframe form names its own target, /login/success
            .successHandler(successHandler())
            .failureUrl("/login")
            .authenticationDetailsSource(detailsSource))
        .rememberMe(rememberMe -> rememberMe.key(rememberMeKey))
        // LoginController serves /logout and the shell page ?logout, through request.logout(), which runs
        // the logout handlers (session, remember-me cookie); no URL of this filter logs out
        .logout(logout -> logout.logoutRequestMatcher(request -> false))
        .addFilterAfter(justIdCookieOnRememberMeFilter, RememberMeAuthenticationFilter.class)
        .addFilterAfter(jwtCookieRefreshFilter, JustIdCookieOnRememberMeFilter.class);
    return http.build();
  }

  private static SavedRequestAwareAuthenticationSuccessHandler successHandler() {
    final SavedRequestAwareAuthenticationSuccessHandler handler =
        new SavedRequestAwareAuthenticationSuccessHandler() {
          @Override
          protected String determineTargetUrl(final HttpServletRequest request, final HttpServletResponse response) {
            final String target = super.determineTargetUrl(request, response);
            return isLocalPath(target) ? target : getDefaultTargetUrl();
          }
        };
    handler.setDefaultTargetUrl(APP_URL);
    // When the request carries a target parameter, its value is used instead of the saved request.
    // Otherwise the saved request is used, and failing that, /html.
    handler.setTargetUrlParameter("target");
    return handler;
  }

  private static boolean isLocalPath(final String url) {
    // Refuses null and anything that does not start with a slash. It also refuses a leading // or
    // /\, because browsers read both as the start of another host.
    return url != null && url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
  }

  /** The filters run in the chains above only, not once more as servlet filters. */
  @Bean
  public FilterRegistrationBean<Filter> jwtCookieRefreshFilterRegistration(
      @Qualifier("jwtCookieRefreshFilter") final JwtCookieRefreshFilter filter) {
    return disabled(filter);
  }

  @Bean
  public FilterRegistrationBean<Filter> justIdCookieOnRememberMeFilterRegistration(
      final JustIdCookieOnRememberMeFilter filter) {
    return disabled(filter);
  }

  /**
   * With enabled set to false, Spring Boot does not add this Filter bean to the servlet container,
   * which it otherwise does for every Filter bean. The filter then runs only where a chain adds
   * it.
   */
  private static FilterRegistrationBean<Filter> disabled(final Filter filter) {
    final FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>(filter);
    registration.setEnabled(false);
    return registration;
  }
}
