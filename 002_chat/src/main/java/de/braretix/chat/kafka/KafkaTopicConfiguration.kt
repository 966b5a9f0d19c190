/*
 * Declares as Spring beans the two Kafka topics the chat service writes to, when
 * just.kafka.enabled is true or unset. Both topics get five partitions, one replica and the same
 * retention and cleanup settings from a shared map.
 */
package de.braretix.chat.kafka

import de.braretix.chat.kafka.search.ChatCoreSearchUpdateIndexProducer
import org.apache.kafka.clients.admin.NewTopic
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * We configure the topics manually (instead of letting Kafka create them by default) with specific settings
 * like retention and log cleanup.
 */
@Configuration
@ConditionalOnProperty(value = ["just.kafka.enabled"], havingValue = "true", matchIfMissing = true)
open class KafkaTopicConfiguration {

    @Bean
    open fun pubSubOperationTopic(): NewTopic = topicFactory(PubSubOperationKafkaProducer.TOPIC, 5)

    @Bean
    open fun chatCoreSearchUpdateIndexTopic(): NewTopic = topicFactory(ChatCoreSearchUpdateIndexProducer.TOPIC, 5)

    private fun topicFactory(topicName: String, partitions: Int): NewTopic {
        // The replication factor is fixed at 1, so each partition has a single copy.
        return NewTopic(topicName, partitions, 1).configs(defaultConfig)
    }

    /**
     * 7 days × 24 h × 3600 s × 1000 ms = 604800000 ms.
     */
    private val sevenDaysInMs = "604800000"
    private val defaultConfig = mapOf(
        "delete.retention.ms" to sevenDaysInMs,
        "segment.ms" to sevenDaysInMs,
        "cleanup.policy" to "delete",
    )
}
