/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its caller (001_de ToroSecurityConfiguration and its setting
 * auth.cookie.just-id.refreshIntervalMinutes), on Spring Security 5 and javax.servlet.
 */
package de.braretix.jwtfilter;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import javax.annotation.ParametersAreNonnullByDefault;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;

/**
 * Keeps the "just-id" cookie of a logged-in web session fresh: it holds a JWT whose subject is the
 * authentication's name (and, for a JWT authentication, its custom claims), valid for the session
 * timeout. A new one is issued when the session has none yet or the last is older than the
 * refresh interval; a request without session gets none (a remember-me sign-in has its own filter,
 * 001_de JustIdCookieOnRememberMeFilter).
 */
@ParametersAreNonnullByDefault
public class JwtCookieRefreshFilter extends OncePerRequestFilter {

    private static final String COOKIE_NAME = "just-id";

    private static final String ISSUED_AT_ATTRIBUTE = JwtCookieRefreshFilter.class.getName() + ".issuedAt";

    private final JwtGenerator _jwtGenerator;
    private final Duration _sessionTimeout;
    private final Duration _refreshInterval;
    private final Clock _clock;

    /**
     * @param sessionTimeoutInMinutes      lifetime of the token and the cookie
     * @param tokenRefreshIntervalMinutes  how old a token may get before it is issued anew
     */
    public JwtCookieRefreshFilter(JwtGenerator jwtGenerator, int sessionTimeoutInMinutes,
                                  int tokenRefreshIntervalMinutes, Clock clock) {
        _jwtGenerator = jwtGenerator;
        _sessionTimeout = Duration.ofMinutes(sessionTimeoutInMinutes);
        _refreshInterval = Duration.ofMinutes(tokenRefreshIntervalMinutes);
        _clock = clock;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        final HttpSession session = request.getSession(false);
        if (authentication != null && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken) && session != null
                && needsNewToken(session)) {
            response.addCookie(cookie(request, token(authentication)));
            session.setAttribute(ISSUED_AT_ATTRIBUTE, _clock.instant());
        }
        chain.doFilter(request, response);
    }

    private boolean needsNewToken(HttpSession session) {
        final Object issuedAt = session.getAttribute(ISSUED_AT_ATTRIBUTE);
        return !(issuedAt instanceof Instant)
                || !((Instant) issuedAt).plus(_refreshInterval).isAfter(_clock.instant());
    }

    private String token(Authentication authentication) {
        final JwtClaimsBuilder claims = new JwtClaimsBuilder()
                .withSubject(authentication.getName())
                .withLifetime(_sessionTimeout.toMinutes());
        if (authentication instanceof JwtAuthenticationToken) {
            claims.withCustomClaims(((JwtAuthenticationToken) authentication).getCustomJwtClaims());
        }
        return _jwtGenerator.generateJWT(claims);
    }

    private Cookie cookie(HttpServletRequest request, String token) {
        final Cookie cookie = new Cookie(COOKIE_NAME, token);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setMaxAge((int) _sessionTimeout.toSeconds());
        return cookie;
    }

}
