/*
 * Reads batches of records from the CommonCoreSearchUpdateIndexProducer topic and passes the chat
 * ids named by their keys to SolrIndexService.indexChatInCommonCore, once per batch. Only the
 * record key is parsed; the value appears only in the warning log. Keys that
 * ChatId.fromCanonicalId rejects are logged and dropped. A batch in which no key parses still
 * calls the index service, with an empty list.
 */
package de.braretix.chat.kafka.search

import de.braretix.chat.kafka.AbstractKafkaConsumer
import de.braretix.chat.kafka.KafkaConsumerContext
import de.braretix.chat.model.ChatId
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
class CommonCoreSearchUpdateIndexConsumer(
    @Value("\${spring.kafka.bootstrap-servers:localhost:9092}") private val bootstrapServers: String,
    @Value("\${kafka.update-search-index.common.chunk-size:100}") private val maxChunkSize: Int,
    @Value("\${kafka.update-search-index.common.timeout:500}") private val maxTimeout: Int,
    private val solrIndexService: SolrIndexService,
) : AbstractKafkaConsumer<String, String>(
    createConsumer(bootstrapServers, maxChunkSize, maxTimeout),
    setOf(CommonCoreSearchUpdateIndexProducer.TOPIC)
) {

    /**
     * Throwables from indexing are wrapped in RuntimeException and rethrown. mapNotNull keeps
     * record order and repeats, so duplicate keys reach the index service as duplicate ids.
     */
    override fun process(records: ConsumerRecords<String, String>, context: KafkaConsumerContext) {
        try {
            solrIndexService.indexChatInCommonCore(records.mapNotNull { toChatId(it) })
        } catch (e: Throwable) {
            throw RuntimeException(e)
        }
    }

    /**
     * Returning null instead of throwing means one bad key does not fail the rest of the batch.
     */
    private fun toChatId(record: ConsumerRecord<String, String>) : ChatId? {
        return try {
            ChatId.fromCanonicalId(record.key())
        } catch (t: Throwable) {
            log.warn("Failed to parse record[key=${record.key()}, value=${record.value()}] to chat id. We will skip this record.", t)
            null
        }
    }

    override val log: Logger
        get() = LOG

    companion object {

        private val LOG = LoggerFactory.getLogger(CommonCoreSearchUpdateIndexConsumer::class.java)

        private fun createConsumer(bootstrapServers: String, maxChunkSize: Int, maxTimeout: Int): Consumer<String, String> {
            val props = Properties()
            // This group id differs from the chat core consumer's, so the two groups keep separate
            // offsets.
            props["group.id"] = "just.chat-service.search.common.updateIndexConsumer"
            props["bootstrap.servers"] = bootstrapServers
            props["enable.auto.commit"] = "false"
            props["auto.offset.reset"] = "earliest"
            props["max.poll.records"] = maxChunkSize
            props["fetch.max.wait.ms"] = maxTimeout
            // The broker cannot reach this byte minimum, so it answers each fetch only when
            // fetch.max.wait.ms expires. With the defaults, that gives batches of up to 100
            // records about every 500 ms.
            props["fetch.min.bytes"] = Int.MAX_VALUE
            return KafkaConsumer(props, StringDeserializer(), StringDeserializer())
        }
    }
}
