/*
 * Wraps a UUID as a chat identifier of type CHAT. It turns the id into canonical strings,
 * permission item ids, roles and asset permission ids. The companion creates random ids and parses
 * canonical or bare-UUID text.
 */
package de.braretix.chat.model

import de.braretix.chat.model.Id.Companion.hasIdType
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
     * Joins the asset type and the raw UUID with a comma, for example CHAT_ASSET,<uuid>, instead
     * of using the canonical form.
     */
    fun toAssetPermissionId(): String = "$ASSET_ITEM_TYPE,$value"

    companion object {
        const val TYPE = "CHAT"
        const val PERMISSION_ITEM_TYPE = TYPE
        const val ASSET_ITEM_TYPE = "CHAT_ASSET"

        fun generate(): ChatId = ChatId(UUID.randomUUID())

        fun fromCanonicalId(canonicalId: String): ChatId = fromCanonicalId(canonicalId, ::ChatId)

        /**
         * Text that hasIdType does not match for CHAT is read as a plain UUID, and UUID.fromString
         * throws IllegalArgumentException on malformed input.
         */
        fun fromCanonicalIdOrUuid(id: String): ChatId =
            when {
                id.hasIdType(TYPE) -> fromCanonicalId(id)
                else -> ChatId(UUID.fromString(id))
            }

        fun fromString(id: String): ChatId = fromCanonicalIdOrUuid(id)

        fun chatIdToJson(id: ChatId): String = id.toCanonicalId()
    }
}
