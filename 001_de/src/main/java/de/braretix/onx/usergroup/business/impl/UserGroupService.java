/*
 * Reads the user groups of tenants with named-parameter SQL and turns each row into a UserGroup
 * through one shared row mapper. Two filters narrow a set of group ids for a person, by tenant and
 * by membership. They share a private helper that binds the ids and the person and wraps the
 * returned UUIDs back into group ids. The all-users group of a tenant is looked up first; when no
 * row has the flag, one is inserted and then read back.
 */
package de.braretix.onx.usergroup.business.impl;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.usergroup.model.UserGroup;
import de.braretix.onx.usergroup.model.UserGroupId;

/**
 * The user groups of the tenants (user_group and user_group_member tables). Everyone of a tenant
 * is a member of its all-users group and may read every group of the tenant.
 */
@Service
@ParametersAreNonnullByDefault
public class UserGroupService {

  /**
   * Maps one user_group row to a UserGroup; modify_date is read as a JDBC timestamp and wrapped in
   * a Joda DateTime.
   */
  private static final RowMapper<UserGroup> USER_GROUP = (row, i) -> new UserGroup(
      new UserGroupId(row.getObject("id", UUID.class)), row.getString("name"),
      new TenantId(row.getObject("tenant_id", UUID.class)), row.getBoolean("all_tenant_users"),
      new DateTime(row.getTimestamp("modify_date")));

  private final NamedParameterJdbcTemplate _jdbcTemplate;

  @Autowired
  public UserGroupService(final NamedParameterJdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @Nonnull
  public ImmutableMap<UserGroupId, UserGroup> getUserGroupsByIds(final ImmutableSet<UserGroupId> ids) {
    // An empty set returns an empty map without a query, so no statement with an empty IN list is
    // ever sent.
    if (ids.isEmpty()) {
      return ImmutableMap.of();
    }
    // NamedParameterJdbcTemplate expands the UUID set into one placeholder per element. Ids with
    // no row are left out of the map rather than mapped to null.
    return _jdbcTemplate.query("SELECT * FROM user_group WHERE id IN (:ids)", new MapSqlParameterSource("ids", uuids(ids)),
        USER_GROUP).stream().collect(ImmutableMap.toImmutableMap(UserGroup::getGroupId, group -> group));
  }

  /** Those of the groups that the person may read: the groups of the person's tenant. */
  @Nonnull
  public Set<UserGroupId> filterUserGroupsWithRoleRead(final Set<UserGroupId> ids, final PersonId personId) {
    // The join keeps only groups of the person's own tenant. An unknown person id joins nothing,
    // so the result is empty.
    return filter(ids, personId, "SELECT ug.id FROM user_group ug JOIN person p ON p.tenant_id = ug.tenant_id "
        + "WHERE p.id = :person AND ug.id IN (:ids)");
  }

  /** Those of the groups that the person is a member of. */
  @Nonnull
  public Set<UserGroupId> filterUserGroupsByMembership(final Set<UserGroupId> ids, final PersonId personId) {
    // A group counts when it is the tenant's all-users group or when a user_group_member row links
    // it to the person; the tenant join still applies on top.
    return filter(ids, personId, "SELECT ug.id FROM user_group ug JOIN person p ON p.tenant_id = ug.tenant_id "
        + "WHERE p.id = :person AND ug.id IN (:ids) AND (ug.all_tenant_users OR EXISTS (SELECT 1 FROM "
        + "user_group_member m WHERE m.user_group_id = ug.id AND m.person_id = p.id))");
  }

  /** The tenant's group of all its users, made on first use. */
  @CheckForNull
  public UserGroup getAllUsersGroup(final TenantId tenantId) {
    // This parameter source is reused by the insert below, which adds "id" to it; the select binds
    // only "tenant".
    final MapSqlParameterSource tenant = new MapSqlParameterSource("tenant", tenantId.getId());
    final List<UserGroup> groups = _jdbcTemplate.query(
        "SELECT * FROM user_group WHERE tenant_id = :tenant AND all_tenant_users", tenant, USER_GROUP);
    // With more than one flagged row, the first one returned is used; there is no ORDER BY, so
    // which row that is can vary.
    if (!groups.isEmpty()) {
      return groups.get(0);
    }
    // New row: random id, fixed name 'All users', flag TRUE; modify_date is not bound here.
    _jdbcTemplate.update("INSERT INTO user_group (id, tenant_id, name, all_tenant_users) "
        + "VALUES (:id, :tenant, 'All users', TRUE)", tenant.addValue("id", UUID.randomUUID()));
    // Reads the group back through the same select and mapper, so the caller gets the row exactly
    // as stored.
    return getAllUsersGroup(tenantId);
  }

  @Nonnull
  private Set<UserGroupId> filter(final Set<UserGroupId> ids, final PersonId personId, final String query) {
    // Same short-circuit as getUserGroupsByIds: an empty input returns an empty set with no query.
    if (ids.isEmpty()) {
      return Set.of();
    }
    return _jdbcTemplate.queryForList(query,
            new MapSqlParameterSource("ids", uuids(ids)).addValue("person", personId.getId()), UUID.class)
        .stream().map(UserGroupId::new).collect(Collectors.toSet());
  }

  @Nonnull
  private static Set<UUID> uuids(final Set<UserGroupId> ids) {
    // Unwraps the ids to raw UUIDs for binding; duplicates collapse in the set.
    return ids.stream().map(UserGroupId::getId).collect(Collectors.toSet());
  }
}
