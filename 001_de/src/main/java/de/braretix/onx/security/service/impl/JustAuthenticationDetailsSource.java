/*
 * Builds the details Spring Security attaches to a web sign-in. buildDetails asks
 * TrustedDeviceCookieService which person the browser's trusted-device cookie belongs to, and
 * stores that person, or null, next to the usual WebAuthenticationDetails. Later code reads the
 * person through getTrustingPerson.
 */
package de.braretix.onx.security.service.impl;

import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.security.trusteddevice.business.TrustedDeviceCookieService;

/**
 * The details of a sign-in: Spring's web details and the person whose trusted device the browser
 * is, if it carries a known trusted-device cookie.
 */
@ParametersAreNonnullByDefault
public class JustAuthenticationDetailsSource
    implements AuthenticationDetailsSource<HttpServletRequest, JustAuthenticationDetailsSource.JustAuthenticationDetails> {

  private final TrustedDeviceCookieService _trustedDeviceCookieService;

  public JustAuthenticationDetailsSource(final TrustedDeviceCookieService trustedDeviceCookieService) {
    _trustedDeviceCookieService = trustedDeviceCookieService;
  }

  @Override
  public JustAuthenticationDetails buildDetails(final HttpServletRequest request) {
    // Runs a database lookup only when the request carries the cookie; a missing or unknown cookie
    // gives an empty Optional, which becomes null below.
    return new JustAuthenticationDetails(request, _trustedDeviceCookieService.getTrustingPerson(request));
  }

  /** Web details with the trusting person of the device. */
  public static class JustAuthenticationDetails extends WebAuthenticationDetails {

    private static final long serialVersionUID = 1L;

    @CheckForNull
    private final PersonId _trustingPerson;

    JustAuthenticationDetails(final HttpServletRequest request, final Optional<PersonId> trustingPerson) {
      super(request);
      // Kept as a nullable field, not as an Optional, because the details are Serializable and
      // Optional is not; callers must check getTrustingPerson for null.
      _trustingPerson = trustingPerson.orElse(null);
    }

    @CheckForNull
    public PersonId getTrustingPerson() {
      return _trustingPerson;
    }
  }
}
