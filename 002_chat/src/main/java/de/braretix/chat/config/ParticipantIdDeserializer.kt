/*
 * Jackson deserializer that builds a ParticipantId from a JSON string by applying the conversion
 * function given at construction.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

private class ParticipantIdDeserializer(private val toJsonDeserializer: (String) -> ParticipantId) : ValueDeserializer<ParticipantId>() {
    /**
     * The context is not used; the token text goes to the function unchanged, and its exceptions
     * propagate.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ParticipantId? = p.string.let(toJsonDeserializer)
}
