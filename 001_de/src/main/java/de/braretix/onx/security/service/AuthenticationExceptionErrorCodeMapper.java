/*
 * Turns a Spring Security AuthenticationException from a failed sign-in into a LoginErrorCode:
 * locked and disabled accounts get their own codes, and any other failure gets one shared code.
 */
package de.braretix.onx.security.service;

import javax.annotation.Nonnull;

import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

import de.braretix.onx.person.shared.model.LoginException;

/**
 * Names the reason of a failed sign-in.
 */
@Component
public class AuthenticationExceptionErrorCodeMapper {

  @Nonnull
  public LoginException.LoginErrorCode getErrorCode(@Nonnull final AuthenticationException exception) {
    if (exception instanceof LockedException) {
      return LoginException.LoginErrorCode.ACCOUNT_BLOCKED;
    }
    if (exception instanceof DisabledException) {
      return LoginException.LoginErrorCode.ACCOUNT_NOT_ACTIVATED;
    }
    // Any other subclass ends here, so a wrong password and an unknown user name give the same
    // code.
    return LoginException.LoginErrorCode.BAD_PASSWORD_OR_USERNAME;
  }
}
