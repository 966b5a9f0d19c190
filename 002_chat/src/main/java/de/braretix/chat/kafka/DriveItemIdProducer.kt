/*
 * Publishes chat records to a Kafka topic under two keys per chat: its canonical id and its
 * asset-permission id. Chat creation events and a sync over every stored chat send a JSON value
 * holding the tenant id, while deleteChatFiles sends the same two keys with a null value.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.ChatRepository
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class DriveItemIdProducer(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
    private val chatRepository: ChatRepository,
    private val objectMapper: ObjectMapper
) {
    fun deleteChatFiles(chatId: ChatId) = send(chatId)

    @Transactional
    fun syncChatItems() {
        chatRepository.streamAll().forEach { publishChatItem(ChatId(it.id), TenantId(it.tenantId)) }
    }

    @EventListener
    fun onChatCreatedEvent(event: ChatCreatedEvent) {
        publishChatItem(event.chat.id, event.chat.tenantId)
    }

    private fun publishChatItem(chatId: ChatId, tenantId: TenantId) =
        send(chatId, DriveCreateItem(tenantId.toCanonicalId()))

    private fun send(itemId: ChatId, driveCreateItem: DriveCreateItem? = null) {
        // A null driveCreateItem leaves valuesJson null, so deletions produce records without a
        // value.
        val valuesJson = driveCreateItem?.let { objectMapper.writeValueAsString(it) }
        kafkaProducer.send(ProducerRecord(TOPIC, itemId.toCanonicalId(), valuesJson))
        // Each send produces two records with the identical value, one per key form.
        kafkaProducer.send(ProducerRecord(TOPIC, itemId.toAssetPermissionId(), valuesJson))
    }

    private data class DriveCreateItem(val tenantId: String)

    companion object {
        const val TOPIC = "just.items"
    }
}
