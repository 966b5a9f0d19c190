/*
 * Turns KafkaPubSubOperation objects into JSON bytes and back with the injected ObjectMapper. A
 * record that cannot be read is logged and returned as null rather than thrown.
 */
package de.braretix.chat.kafka

import de.braretix.chat.kafka.model.KafkaPubSubOperation
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.readValue
import kotlin.text.Charsets

/**
 * Kafka Streams [Serde] for [model][KafkaPubSubOperation] objects.
 */
class KafkaPubSubOperationSerde(private val objectMapper: ObjectMapper) : BaseSerde<KafkaPubSubOperation>(KafkaPubSubOperation::class) {
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(KafkaPubSubOperationSerde::class.java)
    }

    override fun serialize(data: KafkaPubSubOperation) = objectMapper.writeValueAsBytes(data)
    override fun deserialize(data: ByteArray): KafkaPubSubOperation? {
        return try {
            objectMapper.readValue(data)
        } catch (e: Throwable) {
            // The raw bytes are logged as UTF-8 text so the skipped record can be seen. Any
            // Throwable lands here, not only parse errors.
            LOG.error("Failed to deserialize to KafkaPubSubOperation - record was '${data.toString(Charsets.UTF_8)}'. Skipping...", e)
            null
        }
    }
}
