/*
 * Serializes a UserGroupId as a single JSON string, leaving the choice of text to the
 * constructor's mapping function.
 */
package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class UserGroupIdSerializer(
    private val toJsonSerializer: (UserGroupId) -> String
) : ValueSerializer<UserGroupId>() {

    override fun serialize(
        value: UserGroupId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // A string token is always emitted, so the group id appears quoted rather than as a JSON
        // object.
        gen.writeString(toJsonSerializer(value))
    }
}
