/*
 * Feeds publish-subscribe operations from Kafka into XMPP. The consumer built by createConsumer is
 * passed, together with the producer's topic, to AbstractKafkaConsumer. process turns each record
 * value into a pub-sub operation and hands it, with the record key, to XmppService.publishStanza.
 * Keys are read as plain strings and values as KafkaPubSubOperation through a serde built on
 * KafkaObjectMapper.
 */
package de.braretix.chat.kafka

import tools.jackson.databind.ObjectMapper
import de.braretix.chat.business.XmppService
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import de.braretix.chat.kafka.model.KafkaPubSubOperation.Companion.toPubSubOperation
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
class PubSubOperationKafkaConsumer(
    @Value("\${spring.kafka.bootstrap-servers:localhost:9092}") private val bootstrapServers: String,
    private val xmppService: XmppService
) : AbstractKafkaConsumer<String, KafkaPubSubOperation>(
    createConsumer(bootstrapServers, KafkaObjectMapper),
    setOf(PubSubOperationKafkaProducer.TOPIC)
) {

    override val log: Logger
        get() = LOG

    /**
     * A record whose value is null is skipped without any log entry. For every other record, the
     * record key is passed as the second argument of publishStanza.
     */
    override fun process(records: ConsumerRecords<String, KafkaPubSubOperation>, context: KafkaConsumerContext) {
        records.forEach { record ->
            record.value()?.let {
                xmppService.publishStanza(it.toPubSubOperation(), record.key())
            }
        }
    }

    companion object {

        private val LOG: Logger = LoggerFactory.getLogger(PubSubOperationKafkaConsumer::class.java)

        /**
         * Auto commit is off, so the client does not commit offsets on its own. The earliest reset
         * makes a group with no committed offset read the topic from its start. A max poll size of
         * 1 means each poll gives process at most one record.
         */
        fun createConsumer(bootstrapServers: String, objectMapper: ObjectMapper): Consumer<String, KafkaPubSubOperation> {
            val kafkaConsumerProperties = mapOf(
                ConsumerConfig.GROUP_ID_CONFIG to "just.chat-service.pubSubOperationConsumer",
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers,
                ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG to "false",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
                // KafkaTopicConfiguration makes the topic with 5 partitions after this subscribes;
                // made here first, it would get the broker's default and partitions added later
                // would go unread until the next metadata refresh (5 minutes).
                ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG to "false",
                ConsumerConfig.MAX_POLL_RECORDS_CONFIG to 1
            )
            return KafkaConsumer(
                kafkaConsumerProperties,
                StringDeserializer(),
                KafkaPubSubOperationSerde(objectMapper)
            )
        }
    }
}
