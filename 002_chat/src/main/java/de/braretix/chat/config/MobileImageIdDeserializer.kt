/*
 * Jackson deserializer that turns a JSON string into a MobileImageId through the function passed
 * in at construction.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

private class MobileImageIdDeserializer(private val toJsonDeserializer: (String) -> MobileImageId) : ValueDeserializer<MobileImageId>() {
    /**
     * The current token's text is passed unchanged to the function; the context is not used.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MobileImageId? = p.string.let(toJsonDeserializer)
}
