/*
 * Wraps a UUID as a chat message attachment identifier. Unlike the chat and message ids, it has no
 * generator and parses only canonical strings.
 */
package de.braretix.chat.model

import java.util.UUID

class ChatMessageAttachmentId(
    override val value: UUID,
) : UuidId() {
    override val type: String
        get() = "CHAT_MESSAGE_ATTACHMENT"

    companion object {
        fun fromCanonicalId(canonicalId: String): ChatMessageAttachmentId = fromCanonicalId(canonicalId, ::ChatMessageAttachmentId)

        fun fromString(canonicalId: String): ChatMessageAttachmentId = fromCanonicalId(canonicalId)

        fun chatMessageAttachmentIdToJson(id: ChatMessageAttachmentId): String = id.toCanonicalId()
    }
}
