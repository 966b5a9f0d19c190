/*
 * Turns a ParticipantId into a JSON string value, taking the text from the function given to the
 * constructor.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class ParticipantIdSerializer(
    private val toJsonSerializer: (ParticipantId) -> String
) : ValueSerializer<ParticipantId>() {

    override fun serialize(
        value: ParticipantId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // Only one string token is written, so the id appears quoted rather than as an object.
        gen.writeString(toJsonSerializer(value))
    }
}
