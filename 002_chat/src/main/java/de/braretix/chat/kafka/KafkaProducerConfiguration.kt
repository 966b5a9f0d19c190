/*
 * Creates a cleaning string producer from the provider's producer properties and returns null when
 * Kafka is not configured. The producer it wraps closes with a bounded wait. The cleaning producer
 * gets a factory that builds a string consumer for each topic partition from consumer properties
 * that have no group id.
 */
package de.braretix.chat.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.context.annotation.Configuration
import java.time.Duration
import java.util.Properties

@Configuration
open class KafkaProducerConfiguration {

    // Not a bean: KafkaConfiguration.createStringProducer defines the one KAFKA_STRING_PRODUCER bean.
    open fun createStringProducer(
            kafkaConfigurationProvider: KafkaConfigurationProvider): KafkaCleaningProducer<String?, String?>? {
        val producerConfig = kafkaConfigurationProvider.producerConfig() ?: return null
        // This one property set is shared by every consumer the factory creates.
        val consumerConfig = kafkaConfigurationProvider.consumerConfig(null)
        val producer = ClosingKafkaProducer(producerConfig)
        return KafkaCleaningProducerImpl<String?, String?>(producer, { topicPartition ->
            KafkaCleaningProducerImpl.createStringConsumer(
                    topicPartition,
                    consumerConfig)
        })
    }

    class ClosingKafkaProducer(properties: Properties) : KafkaProducer<String?, String?>(properties, StringSerializer(), StringSerializer()) {
        /**
         * A close without arguments waits at most one minute.
         */
        override fun close() {
            super.close(Duration.ofMinutes(1))
        }

    }
}
