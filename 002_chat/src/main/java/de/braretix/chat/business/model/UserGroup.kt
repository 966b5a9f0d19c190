package de.braretix.chat.business.model

import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.time.Instant

/**
 * A user group of the people service; isAllTenantUsersGroup marks the group holding every user of
 * the tenant.
 */
data class UserGroup(
    val id: UserGroupId,
    val name: String,
    val tenantId: TenantId,
    val isAllTenantUsersGroup: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
)
