/*
 * Runs once per request, before the rest of the chain. It reads the authentication already in the
 * security context. If that authentication came from a remember-me login and the request carries
 * no just-id cookie, it asks the cookie manager to add one to the response. The request then
 * always continues down the chain.
 */
package de.braretix.auth;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import de.braretix.onx.security.jwt.JwtCookieManager;

/**
 * A person signed in by the remember-me cookie gets the "just-id" cookie at once, if the browser
 * has none.
 */
@ParametersAreNonnullByDefault
public class JustIdCookieOnRememberMeFilter extends OncePerRequestFilter {

  private final JwtCookieManager _jwtCookieManager;

  public JustIdCookieOnRememberMeFilter(final JwtCookieManager jwtCookieManager) {
    _jwtCookieManager = jwtCookieManager;
  }

  @Override
  protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
      final FilterChain chain) throws ServletException, IOException {
    final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Any other kind of authentication, or none at all, skips the cookie, since instanceof is
    // false for null.
    if (authentication instanceof RememberMeAuthenticationToken && !_jwtCookieManager.hasJustIdCookie(request)) {
      _jwtCookieManager.addJustIdCookie(request, response, authentication);
    }
    chain.doFilter(request, response);
  }
}
