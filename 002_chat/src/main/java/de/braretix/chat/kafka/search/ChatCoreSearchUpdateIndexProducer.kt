/*
 * Publishes search-index update records to a Kafka topic so that chats and user messages get
 * reindexed. Each record is keyed by the chat's canonical id, and its value is a JSON set of
 * search ids: the chat's own id for chat-level changes, or message ids. Records come from two
 * sources. One is the Spring application event handlers, which send one record per change. The
 * other is reindexChatCore, which replays every chat id and then every user message id inside a
 * read-only transaction.
 */
package de.braretix.chat.kafka.search

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.kafka.KafkaObjectMapper
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.SearchId
import de.braretix.chat.util.chunked
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatCoreSearchUpdateIndexProducer(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
) {
    @Transactional(readOnly = true)
    fun reindexChatCore() {
        // Start time for the total duration logged at the end.
        val start = System.currentTimeMillis()

        LOG.info("Start to fill the index kafka topic with chatIds...")
        var chatCount = 0

        // use closes the id stream once the whole block finishes, including the message phase.
        // peek counts each chat id as it goes to indexChat.
        chatService.streamAllIds().use { chatIds ->
            chatIds.peek { chatCount++ }.forEach { chatId ->
                indexChat(chatId)
            }
            LOG.info("Filling chatIds into index kafka topic finished. Start to fill the index kafka topic with chatMessageIds...")

            var messageCount = 0
            // Each chunk is a list of (chatId, messageId) pairs, at most 1000 per chunk as
            // requested.
            val messageIdChunks = chatMessageService
                .streamAllUserMessageIds()
                .chunked(1000)

            // Example: the chunk [(A,1),(A,2),(B,3)] sends two records, A→{1,2} and B→{3}, yet
            // adds 3 to messageCount, because it counts message ids, not records.
            messageIdChunks
                .forEach { chatMessages ->
                    // one record per chat holding all of its message ids in this chunk
                    chatMessages
                        .groupBy({ it.first }, { it.second })
                        .forEach { (chatId, messageIds) -> send(chatId, messageIds.toSet()) }
                    LOG.info("${chatMessages.size} chatMessageIds was written into index kafka topic...")
                    messageCount += chatMessages.size
                }

            LOG.info(
                "Filling chatMessageIds into index kafka topic finished.\n" +
                    "$chatCount chatIds was written into index kafka topic.\n" +
                    "$messageCount chatMessageIds was written into index kafka topic.\n" +
                    "Filling kafka topic took ${System.currentTimeMillis() - start} ms."
            )
        }
    }

    @EventListener
    internal fun handleChatCreated(evt: ChatCreatedEvent) {
        // Other chat types produce no record when they are created.
        if (evt.chat is MultiUserChat) {
            indexChat(evt.chatId)
        }
    }

    @EventListener
    internal fun handleChatUpdated(evt: ChatUpdatedEvent) = indexChat(evt.chatId)

    /**
     * Each deleted chat gets the same chat-level record as an update; nothing in the record marks
     * the deletion.
     */
    @EventListener
    internal fun handleChatsDeleted(evt: ChatsDeletedEvent) = evt.chatIds.forEach { indexChat(it) }

    @EventListener
    internal fun handleChatParticipantsChanged(evt: ChatParticipantsChangedEvent) = indexChat(evt.chatId)

    @EventListener
    internal fun handleProfileUpdated(evt: ProfileUpdatedEvent) {
        // A profile change reindexes each chat id this lookup returns, one record per chat.
        chatParticipantService
            .findOneOnOneChatIdsByProfileId(evt.profileId)
            .forEach {
                indexChat(it)
            }
    }

    @EventListener
    internal fun handleChatMessageCreatedEvent(evt: ChatMessageCreatedEvent) {
        if (evt.chatMessage is UserMessage) {
            indexMessage(evt.chatMessage)
        }
    }

    /**
     * The deleted message id is sent exactly like a new one, keyed by its chat.
     */
    @EventListener
    internal fun handleChatMessageDeletedEvent(evt: ChatMessageDeletedEvent) = send(evt.chat.id, evt.chatMessageId)

    /**
     * For a chat-level record, the chat id is both the key and the only search id.
     */
    private fun indexChat(chatId: ChatId) = send(chatId, chatId)

    private fun indexMessage(message: ChatMessage) = send(message.chatId, message.id)

    private fun send(chatId: ChatId, searchId: SearchId) = send(chatId, setOf(searchId))

    /**
     * Using the canonical chat id as the key means every record for one chat has the same key, so
     * Kafka's default partitioner sends them to one partition.
     */
    private fun send(chatId: ChatId, searchIds: Set<SearchId>) {
        kafkaProducer.send(
            ProducerRecord(
                TOPIC,
                chatId.toCanonicalId(),
                KafkaObjectMapper.writeValueAsString(searchIds),
            )
        )
    }

    companion object {

        const val TOPIC = "just.chat-service.search.chat.updateIndex"

        private val LOG = LoggerFactory.getLogger(ChatCoreSearchUpdateIndexProducer::class.java)
    }
}
