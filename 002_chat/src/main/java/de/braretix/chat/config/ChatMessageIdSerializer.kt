/*
 * Turns a ChatMessageId into a JSON string value, leaving the choice of text to the constructor's
 * mapping function.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class ChatMessageIdSerializer(
    private val toJsonSerializer: (ChatMessageId) -> String
) : ValueSerializer<ChatMessageId>() {

    override fun serialize(
        value: ChatMessageId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // The mapping function's result is written as-is as one string token, with no quoting or
        // escaping added here beyond the generator's own.
        gen.writeString(toJsonSerializer(value))
    }
}
