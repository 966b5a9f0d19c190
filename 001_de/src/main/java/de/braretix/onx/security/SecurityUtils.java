package de.braretix.onx.security;

import javax.annotation.CheckForNull;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import de.braretix.onx.common.shared.model.PersonId;

/**
 * The signed-in person of the current request, from its Spring Security authentication, whose
 * name is the person id.
 */
public final class SecurityUtils {

  private SecurityUtils() {
  }

  @CheckForNull
  public static PersonId getUserIdOrNull() {
    final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Spring marks anonymous authentications as authenticated, so the instanceof test is what
    // treats them as signed out.
    if (authentication == null || !authentication.isAuthenticated()
        || authentication instanceof AnonymousAuthenticationToken) {
      return null;
    }
    // Relies on the name being the person id, as PersonUserDetailsService sets it; any other name
    // makes parseLong throw.
    return new PersonId(Long.parseLong(authentication.getName()));
  }
}
