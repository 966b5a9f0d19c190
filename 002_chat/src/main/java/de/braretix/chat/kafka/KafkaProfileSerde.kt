/*
 * Turns KafkaProfile objects into JSON bytes and back with the injected Jackson ObjectMapper, and
 * hands the KafkaProfile class to BaseSerde.
 */
package de.braretix.chat.kafka

import de.braretix.chat.kafka.model.KafkaProfile
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.readValue

/**
 * Kafka Streams [Serde] for [model][KafkaProfile] objects.
 */
class KafkaProfileSerde(
    private val objectMapper: ObjectMapper,
) : BaseSerde<KafkaProfile>(KafkaProfile::class) {
    override fun serialize(data: KafkaProfile) = objectMapper.writeValueAsBytes(data)
    /**
     * The Kotlin readValue extension takes its target type from the declared return type.
     */
    override fun deserialize(data: ByteArray): KafkaProfile = objectMapper.readValue(data)
}
