/*
 * Turns chat events published in the Spring application context into search reindex requests for
 * chats. Each affected chat id is sent as a Kafka record whose key and value are both the
 * canonical id, and the same ids are queued on the Solr index queue as a full index of type CHAT.
 * Profile updates fan out to that profile's one-on-one chats. fullIndex only sends Kafka records
 * and queues nothing.
 */
package de.braretix.chat.kafka.search

import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.model.ChatId
import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.SearchType
import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

@Service
class CommonCoreSearchUpdateIndexProducer(
    private val kafkaProducer: KafkaCleaningProducer<String, String?>,
    private val chatParticipantService: ChatParticipantService,
    private val solrIndexQueue: SolrIndexQueue,
) {
    fun fullIndex(ids: Set<ChatId>) {
        for (id in ids) {
            send(id)
        }
    }

    @EventListener
    internal fun handleChatCreated(evt: ChatCreatedEvent) {
        // Only multi-user chats are indexed on creation; other chat kinds produce neither a record
        // nor a queue entry.
        if (evt.chat is MultiUserChat) {
            send(evt.chatId)
            queueFullIndex(evt.chatId)
        }
    }

    @EventListener
    internal fun handleChatUpdated(evt: ChatUpdatedEvent) {
        send(evt.chatId)
        queueFullIndex(evt.chatId)
    }

    @EventListener
    internal fun handleChatsDeleted(evt: ChatsDeletedEvent) {
        for (id in evt.chatIds) {
            send(id)
        }
        // Deleted chats are sent to Kafka one by one but queued together in one batch.
        queueFullIndex(evt.chatIds)
    }

    @EventListener
    internal fun handleChatParticipantsChanged(evt: ChatParticipantsChangedEvent) {
        send(evt.chatId)
        queueFullIndex(evt.chatId)
    }

    @EventListener
    internal fun handleProfileUpdated(evt: ProfileUpdatedEvent) {
        // Reindexes every one-on-one chat the profile belongs to; with no such chats the queue is
        // still called, with an empty list.
        val ids = chatParticipantService.findOneOnOneChatIdsByProfileId(evt.profileId)
        for (id in ids) {
            send(id)
        }
        queueFullIndex(ids)
    }

    private fun send(id: ChatId) {
        // Key equals value, so all records for one chat carry the same partition key.
        kafkaProducer.send(ProducerRecord(TOPIC, id.toCanonicalId(), id.toCanonicalId()))
    }

    private fun queueFullIndex(id: ChatId) {
        queueFullIndex(listOf(id))
    }

    private fun queueFullIndex(ids: Collection<ChatId>) {
        solrIndexQueue.queueFullIndex(ids.map { it.toSearchableId() }, SearchType.CHAT)
    }

    companion object {
        const val TOPIC: String = "just.chat-service.search.common.updateIndex"
    }
}
