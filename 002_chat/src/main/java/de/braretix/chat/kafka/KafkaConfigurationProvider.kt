/*
 * Builds Kafka client properties from the configured bootstrap servers, one set for consumers and
 * one for producers. Both methods return null when no bootstrap servers are set, so callers such
 * as the producer configuration can skip creating clients.
 */
package de.braretix.chat.kafka

import com.google.common.base.Strings
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.DependsOn
import org.springframework.stereotype.Service
import java.util.Properties

@Service
@DependsOn("liquibase")
class KafkaConfigurationProvider(
        @param:Value("\${spring.kafka.bootstrap-servers}") private val bootstrapServers: String?,
        @param:Value("\${kafka.consumer-max-chunk-size:100}") private val maxChunkSize: Int) {

    fun consumerConfig(groupId: String?): Properties? {
        if (Strings.isNullOrEmpty(bootstrapServers)) {
            return null
        }
        val props = Properties()
        props["bootstrap.servers"] = bootstrapServers
        // With auto commit off, offsets move only when the client commits them; earliest reset
        // makes a group without stored offsets start from the oldest retained record.
        props["enable.auto.commit"] = "false"
        props["auto.offset.reset"] = "earliest"
        props["max.poll.records"] = maxChunkSize
        // A null group id leaves group.id unset, as when the producer configuration asks for
        // consumer properties.
        if (groupId != null) {
            props["group.id"] = groupId
        }
        return props
    }

    fun producerConfig(): Properties? {
        if (Strings.isNullOrEmpty(bootstrapServers)) {
            return null
        }
        val props = Properties()
        props["bootstrap.servers"] = bootstrapServers
        // A send waits for all in-sync replicas, and a failed send is not retried by the client.
        props["acks"] = "all"
        props["retries"] = 0
        props["batch.size"] = KAFKA_PRODUCER_BATCH_SIZE
        props["linger.ms"] = 1
        props["buffer.memory"] = KAFKA_PRODUCER_BUFFER_MEMORY
        return props
    }

    companion object {

        const val KAFKA_STRING_PRODUCER: String = "KAFKA_STRING_PRODUCER"

        private const val KAFKA_PRODUCER_BUFFER_MEMORY = 33554432

        private const val KAFKA_PRODUCER_BATCH_SIZE = 16384

    }
}
