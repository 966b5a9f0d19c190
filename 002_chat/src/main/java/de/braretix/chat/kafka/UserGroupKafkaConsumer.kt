/*
 * Mirrors user groups from the people topic into local storage. A record with a value is converted
 * using the injected clock and saved through UserGroupService. A record with a null value deletes
 * the group whose canonical id is the record key. The consumer from createConsumer goes to
 * AbstractKafkaConsumer with TOPIC, and each poll returns at most maxChunkSize records, which is
 * 100 unless configured.
 */
package de.braretix.chat.kafka

import tools.jackson.databind.ObjectMapper
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.kafka.model.KafkaUserGroup
import de.braretix.chat.kafka.model.KafkaUserGroup.Companion.toUserGroup
import de.braretix.chat.model.UserGroupId
import java.time.Clock
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.stereotype.Component

@Component
class UserGroupKafkaConsumer(
    @Value("\${spring.kafka.bootstrap-servers:localhost:9092}") private val bootstrapServers: String,
    @Value("\${kafka.consumer-max-chunk-size:100}") private val maxChunkSize: Int,
    private val userGroupService: UserGroupService,
    private val clock: Clock,
) : AbstractKafkaConsumer<String, KafkaUserGroup>(
    createConsumer(bootstrapServers, maxChunkSize, KafkaObjectMapper),
    setOf(TOPIC)
) {

    override val log: Logger
        get() = LOG

    /**
     * Records are handled one at a time in poll order, so a later record for the same key
     * overrides the effect of an earlier one in the same poll. An IllegalArgumentException or
     * EmptyResultDataAccessException affects only the current record: it is logged with the key
     * and the loop moves on. Any other exception leaves process.
     */
    override fun process(records: ConsumerRecords<String, KafkaUserGroup>, context: KafkaConsumerContext) {
        records.forEach { record ->
            try {
                record.apply {
                    // a null value marks a deleted user group
                    val value = value()
                    if (value == null) {
                        userGroupService.deleteById(UserGroupId.fromCanonicalId(key()))
                    } else {
                        userGroupService.save(value.toUserGroup(clock))
                    }
                }
            } catch (e: IllegalArgumentException) {
                LOG.error("Failed to update user group - record was '${record.key()} -> ${record.value()}'. Skipping...", e)
            } catch (e: EmptyResultDataAccessException) {
                LOG.error("UserGroup does not exist - record was '${record.key()}'. Skipping...", e)
            }
        }
    }

    companion object {

        private val LOG: Logger = LoggerFactory.getLogger(UserGroupKafkaConsumer::class.java)

        const val TOPIC = "just.people.userGroup"

        /**
         * Unlike the pub-sub consumer, this one leaves topic auto-creation at the client default
         * and takes its poll size from configuration. Values are read through KafkaUserGroupSerde.
         */
        fun createConsumer(
            bootstrapServers: String,
            maxChunkSize: Int,
            objectMapper: ObjectMapper
        ): Consumer<String, KafkaUserGroup> {
            val kafkaConsumerProperties = mapOf(
                ConsumerConfig.GROUP_ID_CONFIG to "just.chat-service.userGroupConsumer",
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers,
                ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG to "false",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
                ConsumerConfig.MAX_POLL_RECORDS_CONFIG to maxChunkSize
            )
            return KafkaConsumer(
                kafkaConsumerProperties,
                StringDeserializer(),
                KafkaUserGroupSerde(objectMapper)
            )
        }
    }
}
