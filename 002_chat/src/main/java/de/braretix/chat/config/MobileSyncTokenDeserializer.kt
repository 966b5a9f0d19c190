/*
 * Jackson deserializer that decodes a JSON string into a MobileSyncToken, leaving the decoding
 * rules to the injected function.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

private class MobileSyncTokenDeserializer(private val toJsonDeserializer: (String) -> MobileSyncToken) : ValueDeserializer<MobileSyncToken>() {
    /**
     * The current token's text goes straight to the function, and any exception it throws
     * propagates.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MobileSyncToken? = p.string.let(toJsonDeserializer)
}
