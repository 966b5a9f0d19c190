/*
 * Builds a TenantId from a JSON value by passing the token's text to the function given to the
 * constructor.
 */
package de.braretix.chat.config

import de.braretix.chat.model.TenantId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class TenantIdDeserializer(
    private val toJsonDeserializer: (String) -> TenantId
) : ValueDeserializer<TenantId>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId {
        // This class adds no checks of its own, and that function decides what text is accepted.
        return toJsonDeserializer(p.string)
    }
}
