package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

/**
 * Membership of a profile in a user group; both parts are canonical ids and form the key.
 */
@Entity
@Table(name = "UserGroupMember")
@IdClass(DbUserGroupMemberId::class)
data class DbUserGroupMember(
    @Id
    var groupId: String,

    @Id
    var profileId: String,
) : DbAuditModel()
