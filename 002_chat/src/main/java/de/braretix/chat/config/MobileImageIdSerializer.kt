/*
 * Serializes a MobileImageId as a single JSON string, deferring the choice of text to the function
 * passed to the constructor.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class MobileImageIdSerializer(
    private val toJsonSerializer: (MobileImageId) -> String
) : ValueSerializer<MobileImageId>() {

    override fun serialize(
        value: MobileImageId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // A string token is always written here, so the id never appears as a structured JSON
        // object.
        gen.writeString(toJsonSerializer(value))
    }
}
