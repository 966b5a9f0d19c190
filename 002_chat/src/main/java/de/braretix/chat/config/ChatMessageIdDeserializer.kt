/*
 * Jackson deserializer that builds a ChatMessageId from a JSON string and leaves all parsing rules
 * to the injected function.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

private class ChatMessageIdDeserializer(private val toJsonDeserializer: (String) -> ChatMessageId) : ValueDeserializer<ChatMessageId>() {
    /**
     * The current token's text goes straight to the function, and any exception it throws
     * propagates.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatMessageId? = p.string.let(toJsonDeserializer)
}
