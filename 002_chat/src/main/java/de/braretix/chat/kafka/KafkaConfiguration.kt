/*
 * Builds the Kafka listener container factories and a string producer as Spring beans, created
 * after the bean named liquibase. Every listener factory comes from
 * defaultKafkaListenerContainerFactory. It starts from the Spring Boot consumer properties,
 * applies the shared overrides in defaultConsumerConfig, then the per-factory group id, chunk size
 * and fetch wait, and wraps both deserializers in ErrorHandlingDeserializer. All factories deliver
 * records in batches and retry a failing batch with exponential backoff. The producer bean also
 * calls defaultConsumerConfig, with no group id, for the consumers its cleaning wrapper creates
 * per topic partition.
 */
package de.braretix.chat.kafka

import de.braretix.chat.kafka.model.KafkaProfile
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import de.braretix.chat.kafka.model.KafkaUserGroup
import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl

import java.time.Duration
import java.util.Properties

import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.ExponentialBackOff

@Configuration
@DependsOn("liquibase")
class KafkaConfiguration(
        @param:Value("\${kafka.consumer-max-chunk-size:100}") private val defaultMaxChunkSize: Int,
        private val kafkaProperties: KafkaProperties) {

    /**
     * Reads string keys and values; by default it polls up to 100 records and waits at most 500 ms
     * for fetch data.
     */
    @Bean
    fun commonCoreSearchUpdateIndexConsumerFactory(
            @Value("\${kafka.update-search-index.common.chunk-size:100}") maxChunkSize: Int,
            @Value("\${kafka.update-search-index.common.timeout:500}") maxTimeout: Int) =
            defaultKafkaListenerContainerFactory("just.chat-service.search.common.updateIndexConsumer",
                    StringDeserializer(), StringDeserializer(), maxChunkSize, maxTimeout)

    /**
     * Like the common index consumer, but it defaults to 10 records per poll, which gives smaller
     * batches.
     */
    @Bean
    fun chatCoreSearchUpdateIndexConsumerFactory(
            @Value("\${kafka.update-search-index.chat.chunk-size:10}") maxChunkSize: Int,
            @Value("\${kafka.update-search-index.chat.timeout:500}") maxTimeout: Int) =
            defaultKafkaListenerContainerFactory(
                    "just.chat-service.search.chat.updateIndexConsumer",
                    StringDeserializer(),
                    StringDeserializer(),
                    maxChunkSize,
                    maxTimeout
            )

    /**
     * A chunk size of 1 makes every batch hold one record, while the fetch wait keeps the value
     * from defaultConsumerConfig.
     */
    @Bean
    fun pubSubOperationConsumerFactory(): ConcurrentKafkaListenerContainerFactory<String, KafkaPubSubOperation> =
            defaultKafkaListenerContainerFactory(
                    "just.chat-service.pubSubOperationConsumer",
                    StringDeserializer(),
                    KafkaPubSubOperationSerde(KafkaObjectMapper),
                    1)

    /**
     * No chunk size is given, so polls are capped by defaultMaxChunkSize, for example 100 records
     * with no configuration.
     */
    @Bean
    fun profileConsumerFactory(): ConcurrentKafkaListenerContainerFactory<String, KafkaProfile> =
            defaultKafkaListenerContainerFactory(
                    "just.chat-service.profileConsumer",
                    StringDeserializer(),
                    KafkaProfileSerde(KafkaObjectMapper))

    @Bean
    fun userGroupConsumerFactory(): ConcurrentKafkaListenerContainerFactory<String, KafkaUserGroup> =
            defaultKafkaListenerContainerFactory(
                    "just.chat-service.userGroupConsumer",
                    StringDeserializer(),
                    KafkaUserGroupSerde(KafkaObjectMapper))

    /**
     * Values stay raw strings, and the chunk size and fetch wait come from the defaults.
     */
    @Bean
    fun userGroupMembersConsumerFactory() = defaultKafkaListenerContainerFactory(
            "just.chat-service.userGroupMembersConsumer",
            StringDeserializer(),
            StringDeserializer())

    /**
     * Registered under KAFKA_STRING_PRODUCER so it can be injected by name; on shutdown Spring
     * calls close, which ClosingKafkaProducer limits to one minute.
     */
    @Bean(destroyMethod = "close", name = [KAFKA_STRING_PRODUCER])
    fun createStringProducer(): KafkaCleaningProducer<String, String> = KafkaCleaningProducerImpl(
            ClosingKafkaProducer(defaultProducerConfig()),
            { topicPartition -> KafkaCleaningProducerImpl.createStringConsumer(topicPartition, defaultConsumerConfig(null)) },
            Duration.ofMillis(1))

    /**
     * The no-argument close of KafkaProducer waits with no practical limit for pending sends; this
     * override caps that wait at one minute.
     */
    class ClosingKafkaProducer(properties: Properties) :
            KafkaProducer<String, String>(properties, StringSerializer(), StringSerializer()) {
        override fun close() {
            super.close(Duration.ofMinutes(1))
        }
    }

    /**
     * Auto commit, offset reset and max.poll.records always overwrite the Spring Boot values. With
     * auto commit off, the listener container commits offsets after it handles a batch. A null
     * groupId leaves whatever group id the Spring Boot properties hold.
     */
    private fun defaultConsumerConfig(groupId: String?): Properties {
        val properties = Properties()
        properties.putAll(kafkaProperties.buildConsumerProperties())
        properties[ENABLE_AUTO_COMMIT_CONFIG] = "false"
        properties[AUTO_OFFSET_RESET_CONFIG] = "earliest" // read old topics
        properties[MAX_POLL_RECORDS_CONFIG] = defaultMaxChunkSize
        groupId?.let { properties[ConsumerConfig.GROUP_ID_CONFIG] = it }
        return properties
    }

    /**
     * acks=all waits for every in-sync replica, and retries=0 stops the client from resending a
     * failed send. The batch size of 16384 bytes, the 1 ms linger and the 33554432-byte (32 MiB)
     * buffer overwrite any Spring Boot values.
     */
    private fun defaultProducerConfig(): Properties {
        val properties = Properties()
        properties.putAll(kafkaProperties.buildProducerProperties())
        properties[ProducerConfig.ACKS_CONFIG] = "all"
        properties[ProducerConfig.RETRIES_CONFIG] = 0
        properties[ProducerConfig.BATCH_SIZE_CONFIG] = 16384
        properties[ProducerConfig.LINGER_MS_CONFIG] = 1
        properties[ProducerConfig.BUFFER_MEMORY_CONFIG] = 33554432
        return properties
    }

    /**
     * A null chunk size or timeout keeps the defaultConsumerConfig value; for example,
     * pubSubOperationConsumerFactory passes 1, which replaces the default of 100 records per poll.
     */
    private fun <K : Any, V : Any> defaultKafkaListenerContainerFactory(groupId: String,
                                                    keyDeserializer: Deserializer<K>,
                                                    valueDeserializer: Deserializer<V>,
                                                    maxChunkSize: Int? = null,
                                                    maxTimeout: Int? = null): ConcurrentKafkaListenerContainerFactory<K, V> {
        val factory = ConcurrentKafkaListenerContainerFactory<K, V>()
        // failed records are retried with exponential backoff for up to one hour
        val exponentialBackOff = ExponentialBackOff()
        // Only the total elapsed time is capped, and the initial interval and multiplier keep the
        // ExponentialBackOff defaults; once the hour is used up, DefaultErrorHandler without a
        // recoverer logs the record and moves past it.
        exponentialBackOff.setMaxElapsedTime(Duration.ofHours(1).toMillis())

        @Suppress("UNCHECKED_CAST")
        val config = defaultConsumerConfig(groupId) as MutableMap<String, Any>
        maxChunkSize?.let { config[MAX_POLL_RECORDS_CONFIG] = it }
        maxTimeout?.let { config[FETCH_MAX_WAIT_MS_CONFIG] = it }

        // In batch mode each listener call gets the whole poll result, up to max.poll.records
        // records.
        factory.setBatchListener(true)
        factory.setCommonErrorHandler(DefaultErrorHandler(exponentialBackOff))

        // ErrorHandlingDeserializer catches deserialization errors so that a malformed record
        // reaches the error handler instead of making every poll fail.
        factory.setConsumerFactory(
                DefaultKafkaConsumerFactory(
                        config,
                        ErrorHandlingDeserializer(keyDeserializer),
                        ErrorHandlingDeserializer(valueDeserializer)
                )
        )
        return factory
    }

    companion object {
        /**
         * Bean name of the string producer, used by createStringProducer and available to
         * injection points that select it by name.
         */
        const val KAFKA_STRING_PRODUCER = "KAFKA_STRING_PRODUCER"
    }
}
