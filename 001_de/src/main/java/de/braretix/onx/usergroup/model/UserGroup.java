/*
 * Immutable value of one user group: id, name, tenant, whether it is the tenant's all-users group,
 * and its last modification time. All fields are set once in a constructor and only read
 * afterwards through getters.
 */
package de.braretix.onx.usergroup.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.container.shared.model.TenantId;

/**
 * A user group of a tenant; one of them is the group of all the tenant's users.
 */
@ParametersAreNonnullByDefault
public class UserGroup {

  private final UserGroupId _groupId;
  private final String _name;
  private final TenantId _tenantId;
  private final boolean _allTenantUsersGroup;
  private final DateTime _modifiedAt;

  public UserGroup(final UserGroupId groupId, final String name, final TenantId tenantId,
      final boolean allTenantUsersGroup) {
    // Without a modification time, the epoch is stored: DateTime(0) is 1970-01-01T00:00 UTC.
    this(groupId, name, tenantId, allTenantUsersGroup, new DateTime(0));
  }

  public UserGroup(final UserGroupId groupId, final String name, final TenantId tenantId,
      final boolean allTenantUsersGroup, final DateTime modifiedAt) {
    _groupId = groupId;
    _name = name;
    _tenantId = tenantId;
    _allTenantUsersGroup = allTenantUsersGroup;
    _modifiedAt = modifiedAt;
  }

  @Nonnull
  public UserGroupId getGroupId() {
    return _groupId;
  }

  @Nonnull
  public String getName() {
    return _name;
  }

  @Nonnull
  public TenantId getTenantId() {
    return _tenantId;
  }

  /**
   * True only for the tenant's single all-users group, which membership checks treat as containing
   * every user of the tenant.
   */
  public boolean getIsAllTenantUsersGroup() {
    return _allTenantUsersGroup;
  }

  @Nonnull
  public DateTime getModifiedAt() {
    return _modifiedAt;
  }
}
