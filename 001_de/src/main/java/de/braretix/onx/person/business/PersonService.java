package de.braretix.onx.person.business;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ellebex.toro.common.shared.model.InvalidIdServiceException;
import com.google.common.collect.ImmutableSet;
import com.ellebex.toro.common.shared.model.PermissionDeniedException;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.process.business.model.AccountActivationResult;

/**
 * The persons of the web app: reads them, follows their activation and new-mail links, records
 * their acceptance of the terms of use, and changes their accounts.
 */
@Service
@ParametersAreNonnullByDefault
public class PersonService {

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public PersonService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @CheckForNull
  public DBPerson getPersonById(final PersonId personId) {
    // This returns the first row, or null when the id matches none.
    return single(_jdbcTemplate.query("SELECT * FROM person WHERE id = ?", (row, i) -> new DBPerson(row),
        personId.getId()));
  }

  /**
   * @throws InvalidIdServiceException when no person has that id
   */
  @Nonnull
  public DBPerson getPersonByIdNotNull(final PersonId personId) {
    final DBPerson person = getPersonById(personId);
    if (person == null) {
      throw new InvalidIdServiceException("No person " + personId);
    }
    return person;
  }

  /** The persons that exist of those ids. */
  @Nonnull
  public Map<PersonId, DBPerson> getPersonsByIds(final ImmutableSet<PersonId> personIds) {
    // An empty set returns at once without a query.
    if (personIds.isEmpty()) {
      return Map.of();
    }
    // Ids without a person are simply absent from the map.
    return _jdbcTemplate.query("SELECT * FROM person WHERE id = ANY (?)", (row, i) -> new DBPerson(row),
            (Object) personIds.stream().map(PersonId::getId).toArray(Long[]::new))
        .stream().collect(Collectors.toMap(DBPerson::getId, person -> person));
  }

  @CheckForNull
  public DBPerson getPersonByEmail(final String email) {
    // The match ignores case. If several addresses differ only in case, the first row returned
    // wins.
    return single(_jdbcTemplate.query("SELECT * FROM person WHERE lower(email) = lower(?)",
        (row, i) -> new DBPerson(row), email));
  }

  /**
   * Activates the account whose activation link carries the token; the token then is spent.
   */
  @Transactional
  public AccountActivationResult activateAccount(final String activationToken) {
    // A deleted person gets the same ERROR as an unknown token.
    final DBPerson person = single(_jdbcTemplate.query("SELECT * FROM person WHERE activation_token = ?",
        (row, i) -> new DBPerson(row), activationToken));
    if (person == null || person.isDeleted()) {
      return AccountActivationResult.ERROR;
    }
    if (person.isBlocked()) {
      return AccountActivationResult.ACCOUNT_BLOCKED;
    }
    // Clearing the token spends the link, so a second click finds no person and gets ERROR. Any
    // other status, such as INACTIVE, becomes ACTIVE.
    _jdbcTemplate.update("UPDATE person SET status = 'ACTIVE', activation_token = NULL, modify_date = now() WHERE id = ?",
        person.getId().getId());
    return AccountActivationResult.READY_FOR_LOGIN;
  }

  /**
   * Makes the new mail address that the link's code confirms the person's address.
   *
   * @return false when no person waits for that code
   */
  @Transactional
  public boolean activateNewMail(final String code) {
    // This also clears the code, so the link works once. A deleted person's pending address is not
    // applied. True only when exactly one row changed.
    return _jdbcTemplate.update("UPDATE person SET email = new_mail, new_mail = NULL, new_mail_code = NULL, "
        + "modify_date = now() WHERE new_mail_code = ? AND new_mail IS NOT NULL AND status <> 'DELETED'", code) == 1;
  }

  /**
   * A new one-time code with which the person accepts the terms of use; it replaces any earlier
   * code.
   */
  @Nonnull
  public String generateLoginCode(final PersonId personId) {
    // This is a random UUID string of 36 characters.
    final String code = UUID.randomUUID().toString();
    // An unknown id updates no row, yet a code is still returned.
    _jdbcTemplate.update("UPDATE person SET login_code = ? WHERE id = ?", code, personId.getId());
    return code;
  }

  /**
   * Records that the person accepted the terms of use; the code is then spent.
   *
   * @throws PermissionDeniedException when the code is not the person's current login code
   */
  @Transactional
  public void acceptTerms(final PersonId personId, final String loginCode) {
    // Checking and spending the code happen in one update, so a second use finds login_code NULL
    // and is denied.
    if (_jdbcTemplate.update("UPDATE person SET terms_accepted = TRUE, login_code = NULL, modify_date = now() "
        + "WHERE id = ? AND login_code = ?", personId.getId(), loginCode) != 1) {
      throw new PermissionDeniedException("invalid login code");
    }
  }

  /**
   * Records the new mail address that the person asked for, with a new code for its confirmation
   * link ({@link #activateNewMail}); it replaces an earlier request.
   *
   * @return the code
   */
  @Nonnull
  public String requestNewMail(final PersonId personId, final String newMail) {
    // A new code replaces the earlier one, so an older confirmation link stops working.
    final String code = UUID.randomUUID().toString();
    _jdbcTemplate.update("UPDATE person SET new_mail = ?, new_mail_code = ?, modify_date = now() WHERE id = ?",
        newMail, code, personId.getId());
    return code;
  }

  /** Sets the person's password hash. */
  public void setPasswordHash(final PersonId personId, final String passwordHash) {
    _jdbcTemplate.update("UPDATE person SET password_hash = ?, modify_date = now() WHERE id = ?", passwordHash,
        personId.getId());
  }

  /** Sets the person's status (a deleted or blocked person can no longer sign in). */
  public void setStatus(final PersonId personId, final DBPerson.Status status) {
    // The enum name is stored as text, and DBPerson reads it back with Status.valueOf. Renaming a
    // constant breaks reading existing rows.
    _jdbcTemplate.update("UPDATE person SET status = ?, modify_date = now() WHERE id = ?", status.name(),
        personId.getId());
  }

  /** The number of the person's mobile devices: their push registrations. */
  public long countMobileDevices(final PersonId personId) {
    // count(*) always yields a row, so the result is never null.
    return _jdbcTemplate.queryForObject("SELECT count(*) FROM push_target_app WHERE person_id = ?", Long.class,
        personId.getId());
  }

  @CheckForNull
  private static <T> T single(final List<T> rows) {
    return rows.isEmpty() ? null : rows.get(0);
  }
}
