/*
 * Stores a chat message payload as JSON text in a single column and reads it back. Null passes
 * through unchanged in both directions.
 */
package de.braretix.chat.serializer

import de.braretix.chat.model.ChatMessagePayload
import jakarta.persistence.AttributeConverter
import org.springframework.beans.factory.annotation.Autowired
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.readValue

class ChatMessagePayloadConverter
    : AttributeConverter<ChatMessagePayload?, String?>
{
    // This field is injected after construction. Using it before Spring sets it throws
    // UninitializedPropertyAccessException.
    @Autowired
    private lateinit var objectMapper: ObjectMapper

    override fun convertToDatabaseColumn(attribute: ChatMessagePayload?): String? {
        return attribute?.let {
            objectMapper.writeValueAsString(attribute)
        }
    }

    override fun convertToEntityAttribute(dbData: String?): ChatMessagePayload? {
        return dbData?.let {
            objectMapper.readValue<ChatMessagePayload>(dbData)
        }
    }
}
