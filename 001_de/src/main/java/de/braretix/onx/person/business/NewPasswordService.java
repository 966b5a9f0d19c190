/*
 * Validates the key of a new-password link in a fixed order. First the person id prefix must
 * parse, and the person must exist and not be deleted. Then the key must be stored for that same
 * person, the account must not be blocked, and the stored expiry must not have passed. The first
 * failing step decides the CheckResetPasswordKeyResult.
 */
package de.braretix.onx.person.business;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.business.model.CheckResetPasswordKeyResult;
import de.braretix.onx.person.model.DBPerson;

/**
 * Checks the keys of the new-password links. A key is "&lt;person id&gt;.&lt;secret&gt;" and is
 * stored with its expiry in the password_reset_key table.
 */
@Service
@ParametersAreNonnullByDefault
public class NewPasswordService {

  private final JdbcTemplate _jdbcTemplate;
  private final PersonService _personService;

  @Autowired
  public NewPasswordService(final JdbcTemplate jdbcTemplate, final PersonService personService) {
    _jdbcTemplate = jdbcTemplate;
    _personService = personService;
  }

  @Nonnull
  public CheckResetPasswordKeyResult checkResetPasswordKey(final String key) {
    final Optional<PersonId> personId = parsePersonIdFromResetPasswordKey(key);
    if (personId.isEmpty()) {
      return CheckResetPasswordKeyResult.INVALID;
    }
    // getPersonById returns null for an unknown id, which is reported the same way as a deleted
    // account.
    final DBPerson person = _personService.getPersonById(personId.get());
    if (person == null || person.isDeleted()) {
      return CheckResetPasswordKeyResult.ACCOUNT_INEXISTENT;
    }
    // Matching on both reset_key and person_id means a key whose prefix names another person finds
    // no row and is INVALID.
    final List<Timestamp> expiry = _jdbcTemplate.queryForList(
        "SELECT expires_at FROM password_reset_key WHERE reset_key = ? AND person_id = ?", Timestamp.class, key,
        personId.get().getId());
    if (expiry.isEmpty()) {
      return CheckResetPasswordKeyResult.INVALID;
    }
    // Blocked is checked only after the key matched, so an unknown key for a blocked person gives
    // INVALID, not ACCOUNT_BLOCKED.
    if (person.isBlocked()) {
      return CheckResetPasswordKeyResult.ACCOUNT_BLOCKED;
    }
    // Compared in milliseconds with the current time; an expiry equal to now still passes.
    if (expiry.get(0).getTime() < System.currentTimeMillis()) {
      return CheckResetPasswordKeyResult.EXPIRED;
    }
    return CheckResetPasswordKeyResult.SUCCESS;
  }

  @Nonnull
  public Optional<PersonId> parsePersonIdFromResetPasswordKey(final String key) {
    // Only the text before the first dot is read. "42.abc" gives person 42. ".abc" and a key
    // without a dot (dot 0 or -1) give empty, and so do "x.abc" and a number beyond the range of
    // long, through the caught NumberFormatException.
    final int dot = key.indexOf('.');
    try {
      return dot > 0 ? Optional.of(new PersonId(Long.parseLong(key.substring(0, dot)))) : Optional.empty();
    } catch (NumberFormatException e) {
      return Optional.empty();
    }
  }
}
