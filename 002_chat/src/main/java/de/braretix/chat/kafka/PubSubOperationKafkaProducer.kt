/*
 * Serializes pub-sub operations to JSON and publishes them to Kafka, keyed by node id. Each
 * business operation is first mapped to its Kafka model, then written as a string with
 * KafkaObjectMapper, and the resulting record goes to the injected producer.
 */
package de.braretix.chat.kafka

import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.kafka.model.KafkaPubSubOperation.Companion.toKafkaPubSubOperation
import de.braretix.chat.model.Id
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.stereotype.Service
import tools.jackson.core.JacksonException

@Service
class PubSubOperationKafkaProducer(private val kafkaProducer: KafkaCleaningProducer<String, String>) {

    /**
     * Sends the given [operation] to [TOPIC], keyed by [nodeId].
     */
    fun send(nodeId: Id, operation: PubSubOperation) {
        // The value is serialized while the record is built, so a JacksonException means nothing
        // reached the producer.
        try {
            kafkaProducer.send(
                ProducerRecord(
                    TOPIC,
                    nodeId.toCanonicalId(),
                    KafkaObjectMapper.writeValueAsString(operation.toKafkaPubSubOperation())
                )
            )
        } catch (e: JacksonException) {
            // Rethrown as an unchecked error that names the operation; exceptions thrown by the
            // producer itself are not caught here.
            throw IllegalStateException("Serialization of PubSubOperation $operation failed.", e)
        }
    }

    companion object {

        /**
         * Topic name.
         */
        const val TOPIC = "just.chat.pubSub.operations"

    }

}
