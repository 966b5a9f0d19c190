/*
 * Writes a JabberId into JSON as a plain string whose text the constructor-supplied function
 * produces.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class JabberIdSerializer(
    private val toJsonSerializer: (JabberId) -> String
) : ValueSerializer<JabberId>() {

    override fun serialize(
        value: JabberId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // Output depends only on the value and the mapping function, and the context is never
        // consulted.
        gen.writeString(toJsonSerializer(value))
    }
}
