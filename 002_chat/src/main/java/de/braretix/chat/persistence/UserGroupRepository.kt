/*
 * Spring Data JPA repository for DbUserGroup rows keyed by String; its derived query returns a
 * tenant's all-tenant-users group, or null if none exists.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbUserGroup
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface UserGroupRepository : JpaRepository<DbUserGroup, String> {
    fun findOneByTenantIdAndIsAllTenantUsersGroupTrue(tenantId: UUID): DbUserGroup?
}
