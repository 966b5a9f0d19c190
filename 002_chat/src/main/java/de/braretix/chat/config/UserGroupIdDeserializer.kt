/*
 * Reads a UserGroupId from JSON by handing the current token's text to the function supplied at
 * construction.
 */
package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class UserGroupIdDeserializer(
    private val toJsonDeserializer: (String) -> UserGroupId
) : ValueDeserializer<UserGroupId>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): UserGroupId {
        // Any failure on malformed text comes from that function, not from this class.
        return toJsonDeserializer(p.string)
    }
}
