package de.braretix.chat.kafka.search

import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.kafka.search.UpdateCommonSearchIndexType.BASE_DATA_UPDATE
import de.braretix.chat.kafka.search.UpdateCommonSearchIndexType.FULL_INDEX
import de.braretix.chat.kafka.search.UpdateCommonSearchIndexType.PERMISSIONS_UPDATE
import de.braretix.chat.model.ChatId
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

@Service
class UpdateCommonSearchIndexProducer(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
    private val chatParticipantService: ChatParticipantService
) {
    companion object {
        const val TOPIC = "just.chat-service.search.common.updateIndex"
    }

    @EventListener
    fun handleChatCreated(evt: ChatCreatedEvent) {
        // One-on-one chats are not indexed at creation, only once their first message arrives.
        if (evt.chat is MultiUserChat) {
            send(evt.chatId, FULL_INDEX)
        }
    }

    @EventListener
    fun handleChatUpdated(evt: ChatUpdatedEvent) {
        if (evt.newChat is OneOnOneChat && evt.oldChat.lastMessageId == null && evt.newChat.lastMessageId != null) {
            // First message in a one-on-one chat: index the chat fully
            send(evt.chatId, FULL_INDEX)
        } else {
            // Any other chat change refreshes base data only.
            send(evt.chatId, BASE_DATA_UPDATE)
        }
    }

    @EventListener
    fun handleChatMessageCreatedEvent(evt: ChatMessageCreatedEvent) {
        send(evt.chatMessage.chatId, BASE_DATA_UPDATE)
    }

    @EventListener
    fun handleChatParticipantsChanged(evt: ChatParticipantsChangedEvent) {
        send(evt.chatId, PERMISSIONS_UPDATE)
    }

    @EventListener
    fun handleProfileUpdated(evt: ProfileUpdatedEvent) {
        // Each of the profile's one-on-one chats gets its own base data update. A profile with no
        // such chats sends nothing.
        chatParticipantService.findOneOnOneChatIdsByProfileId(evt.profileId).forEach {
            send(it, BASE_DATA_UPDATE)
        }
    }

    fun fullIndex(ids: Set<ChatId>) {
        ids.forEach { send(it, FULL_INDEX) }
    }

    private fun send(
        id: ChatId,
        type: UpdateCommonSearchIndexType
    ) {
        // The chat id is the record key, so all instructions for one chat land on the same
        // partition in send order. The consumer reads the enum name back; a name it does not know,
        // as after renaming a constant, counts as a full index.
        kafkaProducer.send(ProducerRecord(TOPIC, id.toCanonicalId(), type.name))
    }
}
