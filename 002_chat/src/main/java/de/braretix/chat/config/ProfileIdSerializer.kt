/*
 * Writes a ProfileId into JSON as a single string produced by the function passed in at
 * construction.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ProfileId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class ProfileIdSerializer(
    private val toJsonSerializer: (ProfileId) -> String
) : ValueSerializer<ProfileId>() {

    override fun serialize(
        value: ProfileId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // The context is ignored, so the output depends only on the value and that function.
        gen.writeString(toJsonSerializer(value))
    }
}
