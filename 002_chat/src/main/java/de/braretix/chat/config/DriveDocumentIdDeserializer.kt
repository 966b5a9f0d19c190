/*
 * Builds a DriveDocumentId from a JSON value by handing the token's text to the function passed in
 * at construction.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class DriveDocumentIdDeserializer(
    private val toJsonDeserializer: (String) -> DriveDocumentId
) : ValueDeserializer<DriveDocumentId>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentId {
        // Whatever that function throws on malformed text propagates out of deserialization
        // unchanged.
        return toJsonDeserializer(p.string)
    }
}
