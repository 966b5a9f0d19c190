/*
 * Turns KafkaUserGroup objects into JSON bytes and back with the injected Jackson ObjectMapper.
 * Read failures are not caught here, so they reach the caller.
 */
package de.braretix.chat.kafka

import de.braretix.chat.kafka.model.KafkaUserGroup
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.readValue

/**
 * Kafka Streams [Serde] for [model][KafkaUserGroup] objects.
 */
class KafkaUserGroupSerde(
    private val objectMapper: ObjectMapper,
) : BaseSerde<KafkaUserGroup>(KafkaUserGroup::class) {
    override fun serialize(data: KafkaUserGroup): ByteArray = objectMapper.writeValueAsBytes(data)
    override fun deserialize(data: ByteArray): KafkaUserGroup = objectMapper.readValue(data)
}
