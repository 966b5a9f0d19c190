/*
 * Jackson deserializer that reads a JSON string and converts it to a DriveDocumentVersionId, using
 * whichever function is supplied at construction.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

private class DriveDocumentVersionIdDeserializer(
    private val toJsonDeserializer: (String) -> DriveDocumentVersionId,
) : ValueDeserializer<DriveDocumentVersionId>() {
    /**
     * The context is not used; the token text is handed over as is, and conversion failures
     * propagate from the function.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentVersionId? =
        p.string.let(toJsonDeserializer)
}
