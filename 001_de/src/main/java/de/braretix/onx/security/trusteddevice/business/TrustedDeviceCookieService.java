/*
 * Issues and recognises trusted-device cookies. addTrustedDeviceCookieForPerson makes a random
 * token, inserts it with the person into trusted_device, and sends it as an HttpOnly cookie that
 * lasts a year. getTrustingPerson reads that cookie back and looks the token up to find the
 * person. The cookie and the table row are linked only by the token value.
 */
package de.braretix.onx.security.trusteddevice.business;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.util.WebUtils;

import de.braretix.onx.common.shared.model.PersonId;

/**
 * Marks a browser as a person's trusted device: a random token in a long-lived cookie, stored with
 * the person in the trusted_device table.
 */
@Service
@ParametersAreNonnullByDefault
public class TrustedDeviceCookieService {

  public static final String COOKIE_NAME = "just-trusted-device";

  private static final Duration LIFETIME = Duration.ofDays(365);

  private final JdbcTemplate _jdbcTemplate;
  private final SecureRandom _random = new SecureRandom();

  @Autowired
  public TrustedDeviceCookieService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  public void addTrustedDeviceCookieForPerson(final HttpServletRequest request, final HttpServletResponse response,
      final PersonId personId) {
    // 32 random bytes encode to a 43-character URL-safe Base64 token without '=' padding, so the
    // value goes into a cookie without escaping.
    final byte[] bytes = new byte[32];
    _random.nextBytes(bytes);
    final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    _jdbcTemplate.update("INSERT INTO trusted_device (token, person_id, create_date) VALUES (?, ?, now())", token,
        personId.getId());
    final Cookie cookie = new Cookie(COOKIE_NAME, token);
    // A root deployment has an empty context path, which is not a usable cookie path, so '/' is
    // used instead; otherwise the cookie is limited to the app's path.
    cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
    cookie.setHttpOnly(true);
    // Marked Secure only when the request came over HTTPS, so the cookie is still set on plain
    // HTTP.
    cookie.setSecure(request.isSecure());
    // 365 days is 31,536,000 seconds, which fits in an int.
    cookie.setMaxAge((int) LIFETIME.toSeconds());
    response.addCookie(cookie);
  }

  /**
   * The person whose trusted device the request comes from, if its cookie is known.
   */
  @Nonnull
  public Optional<PersonId> getTrustingPerson(final HttpServletRequest request) {
    final Cookie cookie = WebUtils.getCookie(request, COOKIE_NAME);
    if (cookie == null) {
      return Optional.empty();
    }
    final List<Long> persons = _jdbcTemplate.queryForList("SELECT person_id FROM trusted_device WHERE token = ?",
        Long.class, cookie.getValue());
    // When several rows match, only the first is used; no match gives an empty Optional.
    return persons.stream().findFirst().map(PersonId::new);
  }
}
