/*
 * Reads a ChatMessageAttachmentId from JSON by passing the current token's text to the function
 * given to the constructor.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class ChatMessageAttachmentIdDeserializer(
    private val toJsonDeserializer: (String) -> ChatMessageAttachmentId
) : ValueDeserializer<ChatMessageAttachmentId>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatMessageAttachmentId {
        // This class adds no checks of its own, so rejecting bad text is left to the supplied
        // function.
        return toJsonDeserializer(p.string)
    }
}
