/*
 * Mirrors every groupOfNames entry found under the configured base DN into user_group and
 * user_group_member, all in one transaction, and counts the changes in ImportStatistics. Each
 * entry is matched to a row by external_id, which holds the entry's DN. A new group is inserted
 * and an existing one is renamed when its cn changed. Its memberships are then rebuilt from the
 * member values. After the loop, the DNs collected in dns decide which imported groups of the
 * tenant have vanished: their memberships are deleted first, then the groups themselves. Rows with
 * a null external_id are left alone.
 */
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

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import de.braretix.onx.migration.business.model.ImportStatistics;

/**
 * Imports the user groups of the LDAP directory (groupOfNames entries: cn, member) into the user
 * groups of the import's tenant, with their members among the imported persons (the uid of each
 * member's DN); an imported group that the directory no longer has is removed.
 */
@Service
@ParametersAreNonnullByDefault
public class UserGroupImportService {

  private final LdapDirectory _directory;
  private final JdbcTemplate _jdbcTemplate;
  private final String _baseDn;
  private final UUID _tenantId;

  @Autowired
  public UserGroupImportService(final LdapDirectory directory, final JdbcTemplate jdbcTemplate,
      @Value("${import.ldap.groupBaseDn}") final String baseDn, @Value("${import.tenantId}") final UUID tenantId) {
    _directory = directory;
    _jdbcTemplate = jdbcTemplate;
    _baseDn = baseDn;
    _tenantId = tenantId;
  }

  /**
   * @throws ImportException when the directory cannot be read
   */
  @Nonnull
  @Transactional
  public ImportStatistics importUserGroups() {
    final ImportStatistics statistics = new ImportStatistics();
    // Every DN seen in this run, including unchanged groups, because after the loop this list is
    // what keeps a group from being removed.
    final List<String> dns = new ArrayList<>();
    for (SearchResultEntry entry : _directory.search(_baseDn, "(objectClass=groupOfNames)", "cn", "member")) {
      final String dn = entry.getDN();
      final String name = entry.getAttributeValue("cn");
      dns.add(dn);
      final List<UUID> known = _jdbcTemplate.queryForList("SELECT id FROM user_group WHERE external_id = ?", UUID.class, dn);
      // An existing row keeps its id, so memberships and other references to the group survive a
      // re-import.
      final UUID id = known.isEmpty() ? UUID.randomUUID() : known.get(0);
      if (known.isEmpty()) {
        _jdbcTemplate.update("INSERT INTO user_group (id, tenant_id, name, external_id) VALUES (?, ?, ?, ?)", id,
            _tenantId, name, dn);
        statistics.created();
      } else if (_jdbcTemplate.update("UPDATE user_group SET name = ?, modify_date = now() WHERE id = ? AND name <> ?",
          name, id, name) > 0) {
        // Counted only when the UPDATE actually changed a row. Its name <> ? condition skips a
        // group whose cn is unchanged, so such a group counts as neither created nor updated.
        statistics.updated();
      }
      // Memberships are rebuilt from scratch on every run, so a person dropped from the member
      // attribute loses the membership here. For a group just inserted, this deletes nothing.
      _jdbcTemplate.update("DELETE FROM user_group_member WHERE user_group_id = ?", id);
      final String[] members = entry.getAttributeValues("member");
      // getAttributeValues yields null when the entry has no member values; that case becomes an
      // empty loop.
      for (String member : members == null ? new String[0] : members) {
        // Links the person whose external_id equals the member's uid. A member with no imported
        // person matches no row and inserts nothing, and a member listed twice is absorbed by ON
        // CONFLICT DO NOTHING.
        _jdbcTemplate.update("INSERT INTO user_group_member (user_group_id, person_id) SELECT ?, id FROM person "
            + "WHERE external_id = ? ON CONFLICT DO NOTHING", id, uid(member));
      }
    }
    final String[] imported = dns.toArray(new String[0]);
    _jdbcTemplate.update("DELETE FROM user_group_member WHERE user_group_id IN (SELECT id FROM user_group "
        + "WHERE tenant_id = ? AND external_id IS NOT NULL AND NOT (external_id = ANY (?)))", _tenantId, (Object) imported);
    statistics.removed(_jdbcTemplate.update("DELETE FROM user_group WHERE tenant_id = ? AND external_id IS NOT NULL "
        + "AND NOT (external_id = ANY (?))", _tenantId, (Object) imported));
    return statistics;
  }

  @Nonnull
  private static String uid(final String memberDn) {
    try {
      // Takes the first value of the leftmost RDN, so uid=u17,ou=people gives u17. The attribute
      // type is not checked, so cn=u17,ou=people also gives u17.
      return new DN(memberDn).getRDN().getAttributeValues()[0];
    } catch (LDAPException e) {
      // An unparsable member DN aborts the whole run. Because the exception is unchecked,
      // @Transactional rolls back everything imported so far.
      throw new ImportException("Not a member DN: " + memberDn, e);
    }
  }
}
