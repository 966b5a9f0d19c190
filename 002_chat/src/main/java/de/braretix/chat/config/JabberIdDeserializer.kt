/*
 * Reads a JabberId from JSON by passing the current token's text to the function supplied at
 * construction.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class JabberIdDeserializer(
    private val toJsonDeserializer: (String) -> JabberId
) : ValueDeserializer<JabberId>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): JabberId {
        // All parsing and validation of the text is left to that function.
        return toJsonDeserializer(p.string)
    }
}
