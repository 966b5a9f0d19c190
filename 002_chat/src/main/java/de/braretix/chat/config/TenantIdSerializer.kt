/*
 * Writes a TenantId into JSON as one string whose text comes from the constructor's mapping
 * function.
 */
package de.braretix.chat.config

import de.braretix.chat.model.TenantId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class TenantIdSerializer(
    private val toJsonSerializer: (TenantId) -> String
) : ValueSerializer<TenantId>() {

    override fun serialize(
        value: TenantId,
        gen: JsonGenerator,
        serializers: SerializationContext
    ) {
        // The context is never consulted, so only the value and that function shape the output.
        gen.writeString(toJsonSerializer(value))
    }
}
