/*
 * Holds a group-member key as two canonical-id strings, built from a UserGroupMemberId by the
 * companion's extension function.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.model.UserGroupMemberId
import java.io.Serializable
import java.util.UUID

/**
 * Both properties have defaults, so an instance can be made without arguments, and each such
 * instance gets a new random group id and profile id -1.
 */
data class DbUserGroupMemberId(
    var groupId: String = UserGroupId(UUID.randomUUID()).toCanonicalId(),
    var profileId: String = ProfileId(-1).toCanonicalId(),
) : Serializable {
    companion object {
        fun UserGroupMemberId.toDbUserGroupMemberId(): DbUserGroupMemberId =
            DbUserGroupMemberId(
                groupId = groupId.toCanonicalId(),
                profileId = profileId.toCanonicalId(),
            )
    }
}
