/*
 * Exposes the companion's canonical-form parser as a String-to-ChatMessageAttachmentId function
 * value, usable wherever a function type is expected.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

/**
 * Parses a [ChatMessageAttachmentId] from its canonical form.
 */
internal class ChatMessageAttachmentIdFromCanonicalId(private val companion: ChatMessageAttachmentId.Companion):
    (String) -> ChatMessageAttachmentId {
  override fun invoke(id: String): ChatMessageAttachmentId = companion.fromCanonicalId(id)
}
