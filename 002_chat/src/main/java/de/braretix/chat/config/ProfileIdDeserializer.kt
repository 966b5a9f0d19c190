/*
 * Reads a ProfileId from JSON by handing the current token's text to the constructor-supplied
 * function.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ProfileId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class ProfileIdDeserializer(
    private val toJsonDeserializer: (String) -> ProfileId
) : ValueDeserializer<ProfileId>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId {
        // Rejecting bad input is left entirely to that function.
        return toJsonDeserializer(p.string)
    }
}
