/*
 * Reads batches of string records from the ChatCoreSearchUpdateIndexProducer topic and hands the
 * search ids they carry to SolrIndexService.indexChatCore in one call per batch. Each record value
 * is parsed as a JSON list of SearchId, and the lists of all records in a batch are joined in
 * record order. A record that fails to parse adds nothing. The Kafka consumer is built in the
 * companion object before the superclass receives it, so its settings come only from the injected
 * constructor values.
 */
package de.braretix.chat.kafka.search

import tools.jackson.module.kotlin.readValue
import de.braretix.chat.kafka.AbstractKafkaConsumer
import de.braretix.chat.kafka.KafkaConsumerContext
import de.braretix.chat.kafka.KafkaObjectMapper
import de.braretix.chat.model.SearchId
import de.braretix.chat.search.SolrIndexService
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import java.util.Properties

@Component
class ChatCoreSearchUpdateIndexConsumer(
    @Value("\${spring.kafka.bootstrap-servers:localhost:9092}") private val bootstrapServers: String,
    @Value("\${kafka.update-search-index.chat.chunk-size:10}") private val maxChunkSize: Int,
    @Value("\${kafka.update-search-index.chat.timeout:500}") private val maxTimeout: Int,
    private val solrIndexService: SolrIndexService,
) : AbstractKafkaConsumer<String, String>(
    createConsumer(bootstrapServers, maxChunkSize, maxTimeout),
    setOf(ChatCoreSearchUpdateIndexProducer.TOPIC)
) {

    /**
     * Parse failures never reach this catch because toSearchIds swallows them. A failure inside
     * indexChatCore is rethrown to the caller wrapped in a RuntimeException instead of being
     * logged here.
     */
    override fun process(records: ConsumerRecords<String, String>, context: KafkaConsumerContext) {
        try {
            solrIndexService.indexChatCore(records.flatMap { toSearchIds(it) })
        } catch (e: Throwable) {
            throw RuntimeException(e)
        }
    }

    private fun toSearchIds(record: ConsumerRecord<String, String>): List<SearchId> {
        return try {
            // The reified readValue yields the whole list, so a value holding two ids adds two
            // entries to the batch.
            KafkaObjectMapper.readValue<List<SearchId>>(record.value())
        } catch (t: Throwable) {
            log.warn("Failed to parse record[key=${record.key()}, value=${record.value()}] to search id. We will skip this record.", t)
            emptyList()
        }
    }

    override val log: Logger
        get() = LOG

    companion object {

        private val LOG = LoggerFactory.getLogger(ChatCoreSearchUpdateIndexConsumer::class.java)

        private fun createConsumer(bootstrapServers: String, maxChunkSize: Int, maxTimeout: Int): Consumer<String, String> {
            val props = Properties()
            props["group.id"] = "just.chat-service.search.chat.updateIndexConsumer"
            props["bootstrap.servers"] = bootstrapServers
            // With auto commit off, this group's offsets move only when they are committed
            // explicitly.
            props["enable.auto.commit"] = "false"
            props["auto.offset.reset"] = "earliest"
            // KafkaTopicConfiguration makes the topic with 5 partitions after this subscribes; made
            // here first, it would get the broker's default and partitions added later would go
            // unread until the next metadata refresh (5 minutes).
            props["allow.auto.create.topics"] = "false"
            props["max.poll.records"] = maxChunkSize
            props["fetch.max.wait.ms"] = maxTimeout
            // No fetch can reach this minimum, so the broker holds each fetch until
            // fetch.max.wait.ms runs out. With the defaults, a poll returns at most 10 records
            // after about 500 ms.
            props["fetch.min.bytes"] = Int.MAX_VALUE
            return KafkaConsumer(props, StringDeserializer(), StringDeserializer())
        }
    }
}
