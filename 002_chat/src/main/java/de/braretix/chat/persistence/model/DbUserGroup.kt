package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

/**
 * User group of a tenant, filled from Kafka; id holds the canonical user group id.
 */
@Entity
@Table(name = "UserGroup")
data class DbUserGroup(
    @Id
    var id: String,

    var name: String,

    var tenantId: UUID,

    var isAllTenantUsersGroup: Boolean,
) : DbAuditModel()
