/*
 * Wraps a user-group UUID as a typed id that is both a chat participant and a permission role. Its
 * canonical string serves for parsing, JSON and permission item ids alike.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role
import java.util.UUID

/**
 * UDF type plus UUID
 */
class UserGroupId(override val value: UUID) : UuidId(), ParticipantId, PermissionRole {

    override val type: String
        get() = TYPE

    override fun toPermissionItemId(): String = toCanonicalId()

    /**
     * The role is built from the bare UUID rather than from the canonical string.
     */
    override fun toRole(): Role = Role.userGroupRole(value)

    companion object {
        // Kept public so that ParticipantId.fromCanonicalId can test a string's id type before
        // choosing this parser.
        const val TYPE = "USER_GROUP"

        fun fromCanonicalId(canonicalId: String): UserGroupId =
            fromCanonicalId(
                canonicalId = canonicalId,
                creator = { uuid: UUID -> UserGroupId(uuid) }
            )

        fun fromString(canonicalId: String): UserGroupId = fromCanonicalId(canonicalId)

        fun userGroupIdToJson(id: UserGroupId): String = id.toCanonicalId()
    }
}
