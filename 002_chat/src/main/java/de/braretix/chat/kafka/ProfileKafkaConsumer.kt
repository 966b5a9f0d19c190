/*
 * Consumes profile records from the persons topic and saves each one through the profile service,
 * stamping its timestamps from the injected clock. The Kafka consumer is built in the companion
 * before the base class is constructed, and values are deserialized by a profile serde over the
 * shared object mapper. Polling, committing, backoff and resubscribing come from the base
 * consumer.
 */
package de.braretix.chat.kafka

import tools.jackson.databind.ObjectMapper
import de.braretix.chat.business.ProfileService
import de.braretix.chat.kafka.model.KafkaProfile
import de.braretix.chat.kafka.model.KafkaProfile.Companion.toProfile
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import java.time.Clock

@Component
class ProfileKafkaConsumer(
        @Value("\${spring.kafka.bootstrap-servers:localhost:9092}") private val bootstrapServers: String,
        @Value("\${kafka.consumer-max-chunk-size:100}") private val maxChunkSize: Int,
        private val profileService: ProfileService,
        private val clock: Clock,

        ) : AbstractKafkaConsumer<String, KafkaProfile>(
        createConsumer(bootstrapServers, maxChunkSize, KafkaObjectMapper),
        setOf(TOPIC)) {

    override val log: Logger
        get() = LOG

    /**
     * Each record is saved on its own. A failure is logged and the record is skipped, so the batch
     * still finishes and gets committed. No after-commit callbacks are registered.
     */
    override fun process(records: ConsumerRecords<String, KafkaProfile>, context: KafkaConsumerContext) {
        for (record in records) {
            try {
                val kafkaProfile = record.value()
                profileService.save(kafkaProfile.toProfile(clock.instant(), clock.instant()))
            } catch (e: RuntimeException) {
                // record.value() may be null here, which puts "id = null" in the message.
                LOG.error(
                        "Failed to save or update profile with id = " + record.value()?.id + ". Skip this record.",
                        e)
            }
        }
    }

    companion object {

        private val LOG = LoggerFactory.getLogger(ProfileKafkaConsumer::class.java)

        const val TOPIC = "just.persons"

        fun createConsumer(bootstrapServers: String, maxChunkSize: Int, objectMapper: ObjectMapper): Consumer<String, KafkaProfile> {
            // The group id is fixed, so all instances share one consumer group and split the
            // partitions. max.poll.records caps each batch at maxChunkSize, 100 by default.
            val props = mapOf<String, Any>(
                    "group.id" to "just.chat-service.profileConsumer",
                    "bootstrap.servers" to bootstrapServers,
                    "enable.auto.commit" to "false",
                    "auto.offset.reset" to "earliest",
                    "max.poll.records" to maxChunkSize
            )
            return KafkaConsumer(props, StringDeserializer(), KafkaProfileSerde(objectMapper))
        }
    }
}
