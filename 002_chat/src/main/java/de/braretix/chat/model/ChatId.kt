package de.braretix.chat.model

import de.braretix.permission.client.model.Role
import java.util.UUID

class ChatId(
    override val value: UUID,
) : UuidId(),
    PermissionRole,
    SearchId {
    override val type: String
        get() = TYPE

    override fun toPermissionItemId(): String = toCanonicalId()

    override fun toRole(): Role = Role.itemRole(type, value.toString())

    /**
     * Comma-separated asset type and raw UUID, e.g. "CHAT_ASSET,<uuid>", distinct from the
     * canonical id.
     */
    fun toAssetPermissionId(): String = "$ASSET_ITEM_TYPE,$value"

    companion object {
        const val PERMISSION_ITEM_TYPE = TYPE
        const val ASSET_ITEM_TYPE = "CHAT_ASSET"
        const val TYPE = "CHAT"

        fun generate(): ChatId = ChatId(UUID.randomUUID())

        fun fromCanonicalId(canonicalId: String): ChatId = fromCanonicalId(canonicalId, ::ChatId)

        /**
         * Accepts either a canonical id carrying the CHAT type or a bare UUID string; anything
         * else fails in UUID.fromString.
         */
        fun fromCanonicalIdOrUuid(id: String): ChatId =
            when {
                Id.hasIdType(id, TYPE) -> fromCanonicalId(id)
                else -> ChatId(UUID.fromString(id))
            }
    }
}
