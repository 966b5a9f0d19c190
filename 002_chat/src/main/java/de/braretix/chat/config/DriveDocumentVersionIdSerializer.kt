/*
 * Serializes a DriveDocumentVersionId as one JSON string, with the text supplied entirely by the
 * constructor's mapping function.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class DriveDocumentVersionIdSerializer(
    private val toJsonSerializer: (DriveDocumentVersionId) -> String
) : ValueSerializer<DriveDocumentVersionId>() {

    override fun serialize(
        value: DriveDocumentVersionId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // Only a string token is written, so the version id never appears as a nested JSON object.
        gen.writeString(toJsonSerializer(value))
    }
}
