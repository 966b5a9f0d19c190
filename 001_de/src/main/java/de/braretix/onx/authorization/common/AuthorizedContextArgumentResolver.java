/*
 * Supplies the AuthorizationContext argument of web handler parameters marked with
 * AuthorizedContext. The token is taken from the request and verified, and its subject is parsed
 * as the person id, which the session context provider turns into a context. A missing token, a
 * failed verification, a non-numeric subject and an inactive person each end in an
 * UnauthorizedException rather than an anonymous context, so a handler only receives a context
 * whose isAuthenticatedUser is true.
 */
package de.braretix.onx.authorization.common;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.util.WebUtils;

import de.braretix.chat.api.model.exception.UnauthorizedException;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.security.jwt.JwtCookieManager;

/**
 * Hands the {@link AuthorizedContext} parameters the context of the person whose user token the
 * request carries: the "just-id" JWT of the sign-in, as "Authorization: Bearer" header or as cookie.
 * No token, a bad one, or one of a person who is not active is refused.
 */
@Component
@ParametersAreNonnullByDefault
public class AuthorizedContextArgumentResolver implements HandlerMethodArgumentResolver {

  private static final String BEARER = "Bearer ";

  private final JwtVerifier _userTokenVerifier;
  private final SessionAuthorizationContextProvider _contextProvider;

  @Autowired
  public AuthorizedContextArgumentResolver(final JwtVerifier userTokenVerifier,
      final SessionAuthorizationContextProvider contextProvider) {
    _userTokenVerifier = userTokenVerifier;
    _contextProvider = contextProvider;
  }

  @Override
  public boolean supportsParameter(final MethodParameter parameter) {
    // Both conditions are needed: the annotation selects the parameter, and the type check keeps
    // the resolver from offering a context to a parameter of an unrelated type.
    return parameter.hasParameterAnnotation(AuthorizedContext.class)
        && AuthorizationContext.class.isAssignableFrom(parameter.getParameterType());
  }

  @Override
  public AuthorizationContext resolveArgument(final MethodParameter parameter,
      @CheckForNull final ModelAndViewContainer mavContainer, final NativeWebRequest webRequest,
      @CheckForNull final WebDataBinderFactory binderFactory) throws UnauthorizedException {
    final String token = token(webRequest.getNativeRequest(HttpServletRequest.class));
    if (token == null) {
      throw new UnauthorizedException("No user token");
    }
    final AuthorizationContext context;
    try {
      // For an unknown or inactive person the provider returns a context without a user instead of
      // throwing, so that case is caught by the check below, not by this catch.
      context = _contextProvider.getAuthorizationContextForPerson(
          new PersonId(Long.parseLong(_userTokenVerifier.verify(token).getSubject())));
    } catch (AuthenticationException | NumberFormatException e) {
      throw new UnauthorizedException("Invalid user token");
    }
    if (!context.isAuthenticatedUser()) {
      throw new UnauthorizedException("The user is not active");
    }
    return context;
  }

  @CheckForNull
  private static String token(@CheckForNull final HttpServletRequest request) {
    if (request == null) {
      return null;
    }
    final String authorization = request.getHeader("Authorization");
    // The header wins over the cookie. The prefix match is case-sensitive, so for "bearer x" the
    // header is ignored and the cookie is tried instead.
    if (authorization != null && authorization.startsWith(BEARER)) {
      return authorization.substring(BEARER.length()).trim();
    }
    final Cookie cookie = WebUtils.getCookie(request, JwtCookieManager.COOKIE_NAME);
    return cookie == null ? null : cookie.getValue();
  }
}
