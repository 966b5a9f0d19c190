/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat WebSecurityConfiguration), on Spring Security.
 */
package de.braretix.jwtfilter;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

import de.braretix.jwtfilter.verifier.JwtVerifier;

/**
 * Reads "Authorization: Bearer &lt;token&gt;", verifies the token and puts a
 * {@link JwtAuthenticationToken} into the security context. A request without such a header, or
 * with a token that does not verify, is answered with 401 and goes no further; the requests of the
 * ignore matcher pass unchanged.
 */
@ParametersAreNonnullByDefault
public class JwtAuthenticationProcessingFilter extends OncePerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(JwtAuthenticationProcessingFilter.class);

    private static final String BEARER_PREFIX = "bearer ";

    private final JwtVerifier _jwtVerifier;
    @Nullable
    private final RequestMatcher _ignoreMatcher;
    private final SecurityContextHolderStrategy _securityContextHolderStrategy =
            SecurityContextHolder.getContextHolderStrategy();

    public JwtAuthenticationProcessingFilter(JwtVerifier jwtVerifier) {
        this(jwtVerifier, null);
    }

    private JwtAuthenticationProcessingFilter(JwtVerifier jwtVerifier, @Nullable RequestMatcher ignoreMatcher) {
        _jwtVerifier = jwtVerifier;
        _ignoreMatcher = ignoreMatcher;
    }

    /**
     * @return a filter like this one that leaves the requests alone that the matcher matches
     */
    @Nonnull
    public JwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(RequestMatcher ignoreMatcher) {
        return new JwtAuthenticationProcessingFilter(_jwtVerifier, ignoreMatcher);
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        return _ignoreMatcher != null && _ignoreMatcher.matches(request);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        final String token = bearerToken(request);
        if (token == null) {
            refuse(response, "Bearer");
            return;
        }
        final JwtAuthenticationToken authentication;
        try {
            authentication = new JwtAuthenticationToken(token, _jwtVerifier.verify(token));
        } catch (AuthenticationException | IllegalArgumentException e) {
            LOG.debug("Refused a bearer token: {}", e.getMessage());
            _securityContextHolderStrategy.clearContext();
            refuse(response, "Bearer error=\"invalid_token\"");
            return;
        }
        final SecurityContext context = _securityContextHolderStrategy.createEmptyContext();
        context.setAuthentication(authentication);
        _securityContextHolderStrategy.setContext(context);
        chain.doFilter(request, response);
    }

    /**
     * Sets the status rather than sending an error, whose error page dispatch would be refused
     * (403) for want of an authentication.
     */
    private static void refuse(HttpServletResponse response, String challenge) {
        response.setHeader(HttpHeaders.WWW_AUTHENTICATE, challenge);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Nullable
    private static String bearerToken(HttpServletRequest request) {
        final String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.toLowerCase(Locale.ROOT).startsWith(BEARER_PREFIX)) {
            return null;
        }
        final String token = header.substring(BEARER_PREFIX.length()).trim();
        return token.isEmpty() ? null : token;
    }

}
