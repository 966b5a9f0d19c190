/*
 * Wraps a tenant UUID as a typed id that also acts as a permission role. Parsing goes through the
 * shared UuidId helper, with a constructor callback.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role
import java.util.UUID

/**
 * UDF type plus UUID
 */
class TenantId(override val value: UUID) : UuidId(), PermissionRole {

    /**
     * The type is an inline literal here, while UserGroupId exposes its type as the TYPE constant.
     */
    override val type: String
        get() = "TENANT"

    /**
     * Permission items use the same string as the canonical id.
     */
    override fun toPermissionItemId(): String = toCanonicalId()

    /**
     * The role is built from the bare UUID, not from the canonical string.
     */
    override fun toRole(): Role = Role.tenantRole(value)

    companion object {
        fun fromCanonicalId(canonicalId: String): TenantId =
            fromCanonicalId(
                canonicalId = canonicalId,
                creator = { uuid: UUID -> TenantId(uuid) }
            )

        fun fromString(canonicalId: String): TenantId = fromCanonicalId(canonicalId)

        fun tenantIdToJson(id: TenantId): String = id.toCanonicalId()
    }
}
