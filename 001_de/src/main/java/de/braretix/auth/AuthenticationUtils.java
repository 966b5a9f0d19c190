/*
 * Static helpers that report a failed login on the HTTP response and look up the authentication
 * error Spring Security stored for the current request. Lookup tries the request attribute first
 * and falls back to the session only when one already exists.
 */
package de.braretix.auth;

import de.braretix.onx.person.shared.model.LoginException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.WebAttributes;

@ParametersAreNonnullByDefault
public class AuthenticationUtils {

  /**
   * Holds the enum constant's name, so the header value is exactly that constant's name.
   */
  private static final String AUTH_ERROR_REASON_FOR_FRONTEND = LoginException.LoginErrorCode.BAD_PASSWORD_OR_USERNAME.name();

  @Deprecated
  public static void setGeneralizedAuthenticationFailedHeaders(HttpServletResponse response) {
    // Status stays 200, so callers must read the loginErrorCode header, not the status, to detect
    // failure.
    response.setStatus(HttpStatus.OK.value());
    response.addHeader("loginErrorCode", AUTH_ERROR_REASON_FOR_FRONTEND);
  }

  public static void handleAuthenticationFailure(HttpServletResponse response) {
    // Sets only the 401 status; no header or body is written.
    response.setStatus(HttpStatus.UNAUTHORIZED.value());
  }

  @CheckForNull
  public static AuthenticationException getAuthenticationException(@Nonnull HttpServletRequest request) {
    final AuthenticationException authError = (AuthenticationException) request.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
    if (authError != null) {
      return authError;
    }

    // Passing false means no session is created just to look for an error; without a session the
    // result is null.
    final HttpSession session = request.getSession(false);
    if (session == null) {
      return null;
    }
    // Both lookups cast, so a non-AuthenticationException stored under this key throws
    // ClassCastException.
    return (AuthenticationException) session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
  }
}
