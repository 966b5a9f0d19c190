/*
 * Writes a ChatId into JSON as a single string whose text comes wholly from the function passed to
 * the constructor.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class ChatIdSerializer(
    private val toJsonSerializer: (ChatId) -> String
) : ValueSerializer<ChatId>() {

    override fun serialize(
        value: ChatId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // Emits a scalar string token, so the id appears quoted rather than as an object.
        gen.writeString(toJsonSerializer(value))
    }
}
