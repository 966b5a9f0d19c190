/*
 * Wraps a UUID as a chat message identifier that can also be used as a SearchId. It supports
 * random generation, canonical-string serialization, and parsing of canonical or bare-UUID input.
 */
package de.braretix.chat.model

import de.braretix.chat.model.Id.Companion.hasIdType
import java.util.UUID

class ChatMessageId(
    override val value: UUID,
) : UuidId(),
    SearchId {
    override val type: String
        get() = TYPE

    companion object {
        const val TYPE = "CHAT_MESSAGE"

        fun generate(): ChatMessageId = ChatMessageId(UUID.randomUUID())

        fun fromCanonicalId(canonicalId: String): ChatMessageId = fromCanonicalId(canonicalId, ::ChatMessageId)

        /**
         * Text that hasIdType does not match for CHAT_MESSAGE is read as a plain UUID, and
         * malformed input makes UUID.fromString throw IllegalArgumentException.
         */
        fun fromCanonicalIdOrUuid(id: String): ChatMessageId =
            when {
                id.hasIdType(TYPE) -> fromCanonicalId(id)
                else -> ChatMessageId(UUID.fromString(id))
            }

        fun fromString(id: String): ChatMessageId = fromCanonicalIdOrUuid(id)

        fun chatMessageIdToJson(id: ChatMessageId): String = id.toCanonicalId()
    }
}
