/*
 * Writes a MobileSyncToken into JSON as one string, with its text coming wholly from the
 * constructor's mapping function.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class MobileSyncTokenSerializer(
    private val toJsonSerializer: (MobileSyncToken) -> String
) : ValueSerializer<MobileSyncToken>() {

    override fun serialize(
        value: MobileSyncToken,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // The serialization context is unused, and the emitted text is exactly what that function
        // returns.
        gen.writeString(toJsonSerializer(value))
    }
}
