/*
 * Turns the caller of the current request into an authorization context. The public getters all
 * follow one path: read the Spring Security authentication of the current thread, and for a real,
 * non-anonymous sign-in parse its name as a person id and load that person. Anything else yields a
 * context with no user, no tenant and no role resolver. getAuthorizationContextForPerson is also
 * called directly by the argument resolver, which already holds a person id from a token.
 */
package de.braretix.onx.authorization.business;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;

/**
 * Builds the authorization context of the current request from its Spring Security
 * authentication, whose name is the signed-in person's id.
 */
@Component
@ParametersAreNonnullByDefault
public class SessionAuthorizationContextProvider {

  private final PersonService _personService;
  private final Settings _settings;
  private final RoleResolver _roleResolver;

  @Autowired
  public SessionAuthorizationContextProvider(final PersonService personService, final Settings settings,
      final RoleResolver roleResolver) {
    _personService = personService;
    _settings = settings;
    _roleResolver = roleResolver;
  }

  @Nonnull
  public AuthorizationCheckContext getAuthorizationCheckContextForLoggedInOrNotLoggedInUser() {
    return currentContext();
  }

  @Nonnull
  public AuthorizationContext getAuthorizationContextForCurrentUser(final HttpServletRequest request) {
    // The request is not read; the result comes from the thread's security context, like the other
    // getters.
    return currentContext();
  }

  /** The context of the caller of the current request, whoever it is. */
  @Nonnull
  public AuthorizationCheckContextWithUserId getAuthorizationContextForCurrentUser() {
    return currentContext();
  }

  @Nonnull
  private AuthorizationCheckContextWithUserId currentContext() {
    final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Spring Security marks an anonymous token as authenticated, hence the instanceof test;
    // without it, an anonymous principal's name would reach parseLong.
    if (authentication != null && authentication.isAuthenticated()
        && !(authentication instanceof AnonymousAuthenticationToken)) {
      // The authentication name must be a decimal person id; a non-numeric name throws
      // NumberFormatException out of this method.
      return getAuthorizationContextForPerson(new PersonId(Long.parseLong(authentication.getName())));
    }
    return new AuthorizationCheckContextWithUserId(null, null, anonymousLocale(), false);
  }

  /**
   * The context of the person, if active; else that of an anonymous caller.
   */
  @Nonnull
  public AuthorizationCheckContextWithUserId getAuthorizationContextForPerson(final PersonId personId) {
    final DBPerson person = _personService.getPersonById(personId);
    // A missing or inactive person gets the same context as an unauthenticated request, so callers
    // can tell these cases apart only by the absent user id.
    if (person != null && person.isActive()) {
      // Only this branch passes the role resolver, and the person's language id serves as the
      // context's locale.
      return new AuthorizationCheckContextWithUserId(person.getId(), person.getTenantId(), person.getLanguageId(),
          person.isAdministrator(), _roleResolver);
    }
    return new AuthorizationCheckContextWithUserId(null, null, anonymousLocale(), false);
  }

  @Nonnull
  private String anonymousLocale() {
    final Locale locale = LocaleContextHolder.getLocale();
    // Takes the language of the request locale, e.g. "de" from de_DE, and falls back to the
    // configured default language when the locale has no language part.
    return locale.getLanguage().isEmpty() ? _settings.defaultLanguage() : locale.getLanguage();
  }
}
