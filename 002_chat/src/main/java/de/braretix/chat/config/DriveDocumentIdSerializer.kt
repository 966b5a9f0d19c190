/*
 * Writes a DriveDocumentId into JSON as a single string, taking its text from the function given
 * to the constructor.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class DriveDocumentIdSerializer(
    private val toJsonSerializer: (DriveDocumentId) -> String
) : ValueSerializer<DriveDocumentId>() {

    override fun serialize(
        value: DriveDocumentId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // The context argument is ignored, so the output depends only on the value and that
        // function.
        gen.writeString(toJsonSerializer(value))
    }
}
