/*
 * Turns a JSON string into a ChatId by passing the current token's text to the conversion function
 * given at construction.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

private class ChatIdDeserializer(private val toJsonDeserializer: (String) -> ChatId) : ValueDeserializer<ChatId>() {
    /**
     * The context is not used, and any exception thrown by the function propagates out unchanged.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatId? = p.string.let(toJsonDeserializer)
}
