/*
 * Writes a ChatMessageAttachmentId into JSON as one string, produced by the function handed to the
 * constructor.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class ChatMessageAttachmentIdSerializer(
    private val toJsonSerializer: (ChatMessageAttachmentId) -> String
) : ValueSerializer<ChatMessageAttachmentId>() {

    override fun serialize(
        value: ChatMessageAttachmentId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // The serialization context goes unused, so the output depends only on the value and that
        // function.
        gen.writeString(toJsonSerializer(value))
    }
}
