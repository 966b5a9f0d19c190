/*
 * Once the application is ready, deletes two fixed Kafka topics if the broker still has them. An
 * admin client built from the Spring Kafka properties lists the broker's topics and keeps only the
 * names on the cleanup list. It then asks the broker to delete them, and the client is closed when
 * the block ends. An interrupted, failed or timed-out listing is logged, not thrown, so startup
 * carries on.
 */
package de.braretix.chat.kafka

import org.apache.kafka.clients.admin.KafkaAdminClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@Service
class KafkaTopicCleanupService(private val kafkaProperties: KafkaProperties) {

    @EventListener(ApplicationReadyEvent::class)
    fun deleteOldTopics() {
        try {
            // The listing waits at most LISTING_TIMEOUT seconds. A slower broker raises
            // TimeoutException, which the catch below logs.
            KafkaAdminClient.create(kafkaProperties.buildAdminProperties()).use { adminClient ->
                val existingTopics = adminClient.listTopics().listings().get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
                    .stream()
                    .map { it.name() }
                    .filter(TOPICS_TO_CLEANUP::contains)
                    .toList()
                // When no matching topics exist, nothing is sent to the broker and nothing is
                // logged.
                if (existingTopics.isNotEmpty()) {
                    LOG.info("Will delete the following old topics: $existingTopics")
                    adminClient.deleteTopics(existingTopics)
                    LOG.info("Topics deleted successfully")
                }
            }
        } catch (e: InterruptedException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: ExecutionException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: TimeoutException) {
            LOG.error("Error when trying to delete old topic", e)
        }
    }

    companion object {
        private const val LISTING_TIMEOUT = 10
        /**
         * Only exact name matches are deleted, so every other topic on the broker is left alone.
         */
        private val TOPICS_TO_CLEANUP = listOf("just.connect.pubSub.operations", "just.chat-service.search.common.updateIndex")
        private val LOG: Logger = LoggerFactory.getLogger(KafkaTopicCleanupService::class.java)
    }
}
