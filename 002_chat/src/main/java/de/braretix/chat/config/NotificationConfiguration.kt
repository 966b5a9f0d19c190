/*
 * Supplies the notification client beans: a Kafka-based producer that sends through the injected
 * cleaning producer, and a named REST client for the internal notification service.
 */
package de.braretix.chat.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.NotificationKafkaProducer
import de.braretix.notificationclient.NotificationProducer

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.web.client.RestClient

@Configuration
class NotificationConfiguration(val kafkaCleaningProducer: KafkaCleaningProducer<String, String>) {

    @Bean
    fun notificationProducer(): NotificationProducer {
        return NotificationKafkaProducer(kafkaCleaningProducer)
    }

    /**
     * Named so callers can select it by qualifier. The base URL comes from
     * just.notification.internal with no default, so startup fails if the property is unset, and
     * requests send a JSON Accept header by default.
     */
    @Bean("notificationRestClient")
    fun notificationRestClient(@Value("\${just.notification.internal}") internalNotificationBaseUrl: String, builder: RestClient.Builder): RestClient {
        return builder
            .baseUrl(internalNotificationBaseUrl)
            .defaultHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
            .build()
    }
}
