/*
 * Issues and detects the just-id cookie. addJustIdCookie asks the encrypted JWT generator for a
 * token whose subject is the authentication's name and whose lifetime is the sessionTimeout
 * setting. It then sets the token as an HttpOnly cookie for the whole site. hasJustIdCookie only
 * checks that a cookie with this name exists, not that its token is valid.
 */
package de.braretix.onx.security.jwt;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.util.WebUtils;

import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;

/**
 * The "just-id" cookie: the signed-in person's user token, a JWT whose subject is the person id.
 */
@Component
@ParametersAreNonnullByDefault
public class JwtCookieManager {

  public static final String COOKIE_NAME = "just-id";

  private final JwtGenerator _jwtGenerator;
  /**
   * The cookie treats this value as minutes: its max age is this value times 60 seconds, so 30
   * gives 1800.
   */
  private final int _sessionTimeout;

  @Autowired
  public JwtCookieManager(@Qualifier("encryptedJwtGenerator") final JwtGenerator jwtGenerator,
      @Value("${sessionTimeout}") final int sessionTimeout) {
    _jwtGenerator = jwtGenerator;
    _sessionTimeout = sessionTimeout;
  }

  public boolean hasJustIdCookie(final HttpServletRequest request) {
    return WebUtils.getCookie(request, COOKIE_NAME) != null;
  }

  public void addJustIdCookie(final HttpServletRequest request, final HttpServletResponse response,
      final Authentication authentication) {
    final String token = _jwtGenerator.generateJWT(new JwtClaimsBuilder()
        .withSubject(authentication.getName())
        .withLifetime(_sessionTimeout));
    final Cookie cookie = new Cookie(COOKIE_NAME, token);
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    // Marks the cookie Secure only when the request came over HTTPS, so plain-HTTP setups still
    // receive the cookie back.
    cookie.setSecure(request.isSecure());
    cookie.setMaxAge(_sessionTimeout * 60);
    response.addCookie(cookie);
  }
}
