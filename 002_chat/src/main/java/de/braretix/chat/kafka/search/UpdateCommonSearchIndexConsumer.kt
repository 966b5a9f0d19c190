package de.braretix.chat.kafka.search

import de.braretix.chat.kafka.AbstractKafkaConsumer
import de.braretix.chat.kafka.KafkaConsumerContext
import de.braretix.chat.model.ChatId
import de.braretix.chat.search.SolrIndexService
import java.util.Properties
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
class UpdateCommonSearchIndexConsumer(
    @Value("\${kafka.bootstrap-servers:localhost:9092}") private val bootstrapServers: String,
    @Value("\${kafka.update-search-index.chunk-size:100}") private val maxChunkSize: Int,
    @Value("\${kafka.update-search-index.timeout:500}") private val maxTimeout: Int,
    private val solrIndexService: SolrIndexService
) : AbstractKafkaConsumer<String, String>(
    createConsumer(bootstrapServers, maxChunkSize, maxTimeout),
    setOf(UpdateCommonSearchIndexProducer.TOPIC)
) {
    override val log: Logger
        get() = LOG

    override fun process(
        records: ConsumerRecords<String, String>,
        context: KafkaConsumerContext
    ) {
        try {
            // The whole batch goes in one call. The same chat may appear several times with
            // different types; the index service always indexes a chat fully, so only the id is
            // passed on.
            solrIndexService.indexChatInCommonCore(
                records.mapNotNull { record -> toIndexInstruction(record)?.first }
            )
        } catch (e: Throwable) {
            // Any failure, including Errors, is rethrown unchecked for the whole batch.
            throw RuntimeException(e)
        }
    }

    private fun toIndexInstruction(record: ConsumerRecord<String, String>): Pair<ChatId, UpdateCommonSearchIndexType>? {
        return try {
            // The key must be a canonical chat id. A value that names no UpdateCommonSearchIndexType
            // constant, as the chat id that CommonCoreSearchUpdateIndexProducer sends to the same
            // topic and group, asks for a full index.
            ChatId.fromCanonicalId(record.key()) to (UpdateCommonSearchIndexType.entries
                .find { it.name == record.value() } ?: UpdateCommonSearchIndexType.FULL_INDEX)
        } catch (throwable: Throwable) {
            log.warn("Failed to parse record[key=${record.key()}, value=${record.value()}] to index instruction. We will skip this record.", throwable)
            // An unparseable record is skipped, and the rest of the batch is still indexed.
            null
        }
    }

    companion object {
        private val LOG : Logger = LoggerFactory.getLogger(UpdateCommonSearchIndexConsumer::class.java)

        fun createConsumer(bootstrapServers: String, maxChunkSize: Int, maxTimeout: Int): Consumer<String, String> {
            val props = Properties()
            // This group id is fixed, so all instances share the topic's partitions between them.
            props["group.id"] = "just.chat-service.search.common.updateIndexConsumer"
            props["bootstrap.servers"] = bootstrapServers
            // Offsets are never committed automatically by the client.
            props["enable.auto.commit"] = "false"
            // A group with no stored offset starts at the oldest retained record, so no
            // instruction is lost.
            props["auto.offset.reset"] = "earliest"
            props["max.poll.records"] = maxChunkSize
            props["fetch.max.wait.ms"] = maxTimeout
            // The broker waits the full fetch.max.wait.ms before answering, so records pile up
            // into batches of at most max.poll.records.
            props["fetch.min.bytes"] = Int.MAX_VALUE
            return KafkaConsumer(props, StringDeserializer(), StringDeserializer())
        }
    }
}
