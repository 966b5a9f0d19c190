/*
 * Wraps a numeric profile id as a typed id that serves as both a chat participant and a permission
 * role, converting to and from its canonical string form.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role

class ProfileId(override val value: Long) : LongId(), ParticipantId, PermissionRole {
    companion object {
        val DELETED_USER: ProfileId = ProfileId(-1)
        const val TYPE = "PROFILE"

        fun fromCanonicalId(canonicalId: String) = LongId.fromCanonicalId(canonicalId, ::ProfileId)

        fun fromString(canonicalId: String): ProfileId = fromCanonicalId(canonicalId)

        fun profileIdToJson(id: ProfileId): String = id.toCanonicalId()
    }

    override val type: String
        get() = TYPE

    override fun toRole(): Role = Role.profileRole(value)

    /**
     * The JWT subject is the bare number, not the canonical form that toPermissionItemId returns.
     */
    fun toJwtSubject(): String = value.toString()
    override fun toPermissionItemId() = toCanonicalId()
}
