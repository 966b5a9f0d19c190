package de.braretix.onx.migration.business;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.unboundid.ldap.sdk.SearchResultEntry;

import de.braretix.onx.migration.business.model.ImportStatistics;

/**
 * Imports the persons of the LDAP directory (inetOrgPerson entries: uid, mail, givenName, sn) into
 * the persons of the import's tenant: a new uid becomes an active person (who signs in through
 * the directory's single sign-on, not with a password of the web app), a known one is updated,
 * and an imported person whom the directory no longer has is marked deleted.
 */
@Service("personImportService")
@ParametersAreNonnullByDefault
public class PersonImportService {

  private final LdapDirectory _directory;
  private final JdbcTemplate _jdbcTemplate;
  private final boolean _enabled;
  private final String _baseDn;
  private final UUID _tenantId;

  @Autowired
  public PersonImportService(final LdapDirectory directory, final JdbcTemplate jdbcTemplate,
      @Value("${import.persons.enabled}") final boolean enabled, @Value("${import.ldap.personBaseDn}") final String baseDn,
      @Value("${import.tenantId}") final UUID tenantId) {
    _directory = directory;
    _jdbcTemplate = jdbcTemplate;
    _enabled = enabled;
    _baseDn = baseDn;
    _tenantId = tenantId;
  }

  public boolean isEnabled() {
    return _enabled;
  }

  /**
   * @throws ImportException when the directory cannot be read
   */
  @Nonnull
  @Transactional
  public ImportStatistics importPersons() {
    final ImportStatistics statistics = new ImportStatistics();
    final List<String> uids = new ArrayList<>();
    for (SearchResultEntry entry : _directory.search(_baseDn, "(objectClass=inetOrgPerson)", "uid", "mail",
        "givenName", "sn")) {
      final String uid = entry.getAttributeValue("uid");
      final String mail = entry.getAttributeValue("mail");
      // Entries lacking uid or mail are skipped and not added to uids, so an imported person whose
      // entry lost either is marked deleted below.
      if (uid == null || mail == null) {
        continue;
      }
      uids.add(uid);
      // A missing name is stored as an empty string; the update's comparisons need that, since a
      // comparison with NULL is never true.
      final String firstName = entry.getAttributeValue("givenName") == null ? "" : entry.getAttributeValue("givenName");
      final String lastName = entry.getAttributeValue("sn") == null ? "" : entry.getAttributeValue("sn");
      // Matches by uid, or adopts a not yet imported person of the tenant whose email matches
      // ignoring case; the last condition skips unchanged rows so they are not counted as updated.
      final int updated = _jdbcTemplate.update("UPDATE person SET email = ?, first_name = ?, last_name = ?, "
          + "external_id = ?, modify_date = now() WHERE tenant_id = ? AND (external_id = ? OR (external_id IS NULL "
          + "AND lower(email) = lower(?))) AND (email <> ? OR first_name <> ? OR last_name <> ? OR external_id IS NULL)",
          mail, firstName, lastName, uid, _tenantId, uid, mail, mail, firstName, lastName);
      // Zero rows means unchanged or unknown; the insert's NOT EXISTS keeps a known, unchanged uid
      // from being inserted again.
      if (updated > 0) {
        statistics.updated();
      } else if (_jdbcTemplate.update("INSERT INTO person (tenant_id, email, first_name, last_name, status, external_id) "
          + "SELECT ?, ?, ?, ?, 'ACTIVE', ? WHERE NOT EXISTS (SELECT 1 FROM person WHERE external_id = ?)",
          _tenantId, mail, firstName, lastName, uid, uid) > 0) {
        statistics.created();
      }
    }
    // Runs after all entries are processed. Marks deleted only this tenant's imported persons that
    // are not already deleted; an empty uids list marks all of them.
    statistics.removed(_jdbcTemplate.update("UPDATE person SET status = 'DELETED', modify_date = now() "
        + "WHERE tenant_id = ? AND external_id IS NOT NULL AND status <> 'DELETED' AND NOT (external_id = ANY (?))",
        _tenantId, (Object) uids.toArray(new String[0])));
    return statistics;
  }
}
