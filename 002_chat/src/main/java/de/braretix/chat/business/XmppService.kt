/*
 * Turns application events into XMPP traffic. One-on-one chats and per-profile notices go straight
 * to the listed profiles through XmppRestApiService, while multi-user chats and user groups use
 * pubsub nodes named by their id. Node creation, deletion, subscription changes and group message
 * publication are not done inline: they are enqueued on Kafka as PubSubOperation records with the
 * node id as key. onPubSubOperation consumes them and routes each through publishStanza. User
 * message payloads are enriched with author, cited-message and reaction profiles, fetched in one
 * batch lookup per message.
 */
package de.braretix.chat.business

import de.braretix.chat.application.model.ChatMessageDto.Companion.toChatMessageDto
import de.braretix.chat.application.model.ChatMessageReactionDto.Companion.toChatMessageReactionDto
import de.braretix.chat.application.model.ControlMessageDto.Companion.toControlMessageDto
import de.braretix.chat.application.model.PinnedMessageDto.Companion.toPinnedMessageDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.UserMessageDto
import de.braretix.chat.application.model.UserMessageDto.Companion.toUserMessageDto
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ControlMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserGroupMember.Companion.toProfileIdsByGroupId
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.event.ChatMarkedAsReadEvent
import de.braretix.chat.business.model.event.ChatMarkedAsUnreadEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatSettingsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.MessagePinnedEvent
import de.braretix.chat.business.model.event.MessageUnpinnedEvent
import de.braretix.chat.business.model.event.ProfileRemovedFromChatsEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.business.model.event.UserGroupDeletedEvent
import de.braretix.chat.business.model.event.UserGroupMembersAddedEvent
import de.braretix.chat.business.model.event.UserGroupMembersRemovedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.kafka.PubSubOperationKafkaProducer
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import de.braretix.chat.kafka.model.KafkaPubSubOperation.Companion.toPubSubOperation
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.Id
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.chunked
import de.braretix.chat.util.filterAndLogDeserializationErrors
import de.braretix.chat.util.filterIsInstance
import kotlin.use

import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.event.TransactionalEventListener

@Service
class XmppService(
    private val pubSubOperationKafkaProducer: PubSubOperationKafkaProducer,
    private val xmppRestApiService: XmppRestApiService,
    private val chatService: ChatService,
    private val chatMessageService: ChatMessageService,
    private val chatParticipantService: ChatParticipantService,
    private val profileService: ProfileService,
) {
    companion object {
        /**
         * Maximum size of participant lists to be sent in one subscribe/unsubscribe stanza.
         */
        const val SUBSCRIBER_PARTITION_SIZE = 200

        private val LOG = LoggerFactory.getLogger(XmppService::class.java)

        /**
         * Looks up a profile prepared by findProfileDtos. An id that profileService did not return
         * becomes a NotFoundException, which aborts building the whole message or pin list.
         */
        private fun Map<ProfileId, ProfileDto>.getOrNotFound(profileId: ProfileId) =
            get(profileId) ?: throw NotFoundException("User with id $profileId does not exist.")
    }

    /**
     * Rebuilds the pubsub node of every multi-user chat by enqueueing delete, create and subscribe
     * for each chat, in that order, so the consumer drops the old node before recreating it. Only
     * ProfileId participants are subscribed; user group participants are skipped. The id sequence
     * is read inside use, so it is closed once the loop ends, and the whole walk runs in one
     * transaction.
     */
    @Transactional
    fun clearAndSyncChatNodes() {
        chatService.findIdsByType(ChatType.MULTI_USER_CHAT).use { chatIds ->
            var chatCount = 0
            // Chunks of 1,000 let participants be loaded with one findByChatIds call per chunk
            // instead of one call per chat.
            chatIds.chunked(1_000).forEach { chatIdsChunk ->
                val participantsByChatId = chatParticipantService.findByChatIds(chatIdsChunk)
                chatIdsChunk.forEach { chatId ->
                    enqueueDeleteNodeTask(chatId)
                    enqueueCreateNodeTask(chatId)
                    //TODO This needs some work to support UserGroups
                    enqueueSubscribeTask(chatId, participantsByChatId[chatId].orEmpty().map { it.participantId }.filterIsInstance<ProfileId>().toSet())
                }
                // The count is cumulative, so 2,500 chats log 1000, 2000 and finally 2500.
                chatCount += chatIdsChunk.size
                LOG.info("{} Chats nodes synchronized in ejabberd...", chatCount)
            }
        }
    }


    /**
     * Runs asynchronously. If the chat no longer exists, nothing is sent. One-on-one messages go
     * directly to every profile participant. Multi-user chats only get a publish task carrying the
     * message id, and the consumer reloads the message later in publishGroupChatMessage.
     */
    @EventListener
    @Async
    fun onChatMessageCreated(event: ChatMessageCreatedEvent) {
        chatService.findById(event.chatMessage.chatId).ifPresent { chat ->
            when (chat) {
                //call send method directly for one on one chats
                is OneOnOneChat -> chatParticipantService.findByChatId(chat.id).map { it.participantId }.filterIsInstance<ProfileId>().toSet()
                    .let { sendChatMessage(it, event.chatMessage) }

                //enqueue publish message for muc chats
                is MultiUserChat -> enqueuePublishMessage(chat.id, event.chatMessage.id)
            }
        }
    }

    /**
     * Participants and the enriched DTO are built before the chat type is known, so a missing
     * cited message throws even when the chat lookup would find nothing. Multi-user chats publish
     * UpdatedMessage to the chat node together with its group ids, and one-on-one chats send it
     * only to profile participants.
     */
    @EventListener
    @Async
    fun onChatMessageUpdated(event: UserMessageUpdatedEvent) {
        val chatId = event.chatId
        val profileIdsAndGroupIdsInChat = chatParticipantService.findByChatId(chatId).map { it.participantId }
        val userGroupIds = profileIdsAndGroupIdsInChat.filterIsInstance<UserGroupId>()
        val directSubscribers = profileIdsAndGroupIdsInChat.filterIsInstance<ProfileId>()
        val controlMessage = ControlMessage.UpdatedMessage(chatId, event.chatMessage.getUserMessageDto())

        chatService.findById(chatId).ifPresent { chat ->
            when (chat) {
                is MultiUserChat -> publishControlMessageToUserGroupsAndChat(userGroupIds.toSet(), chatId, controlMessage)
                is OneOnOneChat -> sendControlMessageToDirectParticipants(directSubscribers.toSet(), controlMessage)
            }
        }
    }

    /**
     * Sends LoadMessage with the deleted id instead of a payload, so clients reload the message
     * themselves. The chat comes from the event itself, so no chat lookup is done.
     */
    @EventListener
    @Async
    fun onChatMessageDeleted(event: ChatMessageDeletedEvent) {
        val chatId = event.chat.id
        val profileIdsAndGroupIdsInChat = chatParticipantService.findByChatId(chatId).map { it.participantId }
        val userGroupIds = profileIdsAndGroupIdsInChat.filterIsInstance<UserGroupId>()
        val directSubscribers = profileIdsAndGroupIdsInChat.filterIsInstance<ProfileId>()
        val controlMessage = ControlMessage.LoadMessage(chatId, event.chatMessageId)

        when (event.chat) {
            is MultiUserChat -> publishControlMessageToUserGroupsAndChat(userGroupIds.toSet(), chatId, controlMessage)
            is OneOnOneChat -> sendControlMessageToDirectParticipants(directSubscribers.toSet(), controlMessage)
        }
    }

    @EventListener
    @Async
    fun onProfileUpdated(event: ProfileUpdatedEvent) {
        // && binds tighter than ||, so this reads as nameChanged or (an old status exists and
        // differs from the new one). For example, nameChanged false, oldStatus null and newStatus
        // set sends nothing. Recipients are all profiles that share a chat with the updated
        // profile.
        if (event.nameChanged || event.oldStatus != null && event.oldStatus != event.newStatus) {
            sendControlMessageToDirectParticipants(
                chatParticipantService.getProfileIdsSharingChats(event.profileId),
                ControlMessage.ProfileUpdated(profileService.getById(event.profileId).toProfileDto()),
            )
        }
    }

    /**
     * Recipients come from the event as given. The updated profile is loaded again here, so the
     * message carries its current state.
     */
    @EventListener
    @Async
    fun onProfileRemovedFromChats(event: ProfileRemovedFromChatsEvent) {
        sendControlMessageToDirectParticipants(
            event.recipientIds,
            ControlMessage.ProfileUpdated(profileService.getById(event.profileId).toProfileDto()),
        )
    }

    /**
     * Only the node deletion is enqueued; no unsubscribe records are sent for the group's members.
     */
    @EventListener
    @Async
    fun onUserGroupDeleted(event: UserGroupDeletedEvent) {
        // delete pubsub node
        enqueueDeleteNodeTask(event.userGroupId)
    }

    @EventListener
    @Async
    fun onUserGroupMembersAdded(event: UserGroupMembersAddedEvent) {
        // Each group id and its profile set becomes one enqueueSubscribeTask call, which skips
        // empty sets and splits large ones.
        event.userGroupMembers.toProfileIdsByGroupId().forEach(::enqueueSubscribeTask)
    }

    @EventListener
    @Async
    fun onUserGroupMembersRemoved(event: UserGroupMembersRemovedEvent) {
        event.userGroupMembers.toProfileIdsByGroupId().forEach(::enqueueUnsubscribeTask)
    }

    /**
     * The four blocks below are independent, so one event can cause subscribe, unsubscribe and
     * update traffic together.
     */
    @EventListener
    @Async
    fun onChatParticipantsChangedEvent(chatParticipantsChangedEvent: ChatParticipantsChangedEvent) {
        if (chatParticipantsChangedEvent.participantsAdded.isNotEmpty() || chatParticipantsChangedEvent.effectiveProfileIdsAdded.isNotEmpty()) {
            // Only ProfileId participants are subscribed to the chat node. AddedToChat goes to the
            // effective profile ids, and only when the chat still exists and is a MultiUserChat.
            enqueueSubscribeTask(chatParticipantsChangedEvent.chatId, chatParticipantsChangedEvent.participantsAdded.filterIsInstance<ProfileId>().toSet())
            chatService.findById(chatParticipantsChangedEvent.chatId).filterIsInstance<MultiUserChat>().ifPresent { chat ->
                sendControlMessageToDirectParticipants(chatParticipantsChangedEvent.effectiveProfileIdsAdded, ControlMessage.AddedToChat(chat.id))
            }
        }
        if (chatParticipantsChangedEvent.participantsRemoved.isNotEmpty() || chatParticipantsChangedEvent.effectiveProfileIdsRemoved.isNotEmpty()) {
            // RemovedFromChat is sent without a chat lookup, so it also goes out for one-on-one
            // chats and chats that are already gone.
            enqueueUnsubscribeTask(chatParticipantsChangedEvent.chatId, chatParticipantsChangedEvent.participantsRemoved.filterIsInstance<ProfileId>().toSet())
            sendControlMessageToDirectParticipants(chatParticipantsChangedEvent.effectiveProfileIdsRemoved, ControlMessage.RemovedFromChat(chatParticipantsChangedEvent.chatId))
        }
        if (chatParticipantsChangedEvent.participantsUpdated.isNotEmpty()) {
            val userGroupIds = chatParticipantsChangedEvent.participantsUpdated.filterIsInstance<UserGroupId>()
            val directSubscribers = chatParticipantsChangedEvent.participantsUpdated.filterIsInstance<ProfileId>()
            val message = ControlMessage.ParticipantsUpdated(chatParticipantsChangedEvent.chatId)
            // When at least one updated participant is a user group, the message is published to
            // the chat node with those groups, and the directly listed profiles are not sent it
            // separately.
            if (userGroupIds.isEmpty()) {
                sendControlMessageToDirectParticipants(directSubscribers.toSet(), message)
            } else {
                publishControlMessageToUserGroupsAndChat(userGroupIds.toSet(), chatParticipantsChangedEvent.chatId, message)
            }
        }
        // Fallback for changes that only affect effective profiles, for example group membership,
        // with no participant entry changed.
        if (chatParticipantsChangedEvent.participantsUpdated.isEmpty() && chatParticipantsChangedEvent.effectiveProfileIdsUpdated.isNotEmpty()) {
            sendControlMessageToDirectParticipants(
                chatParticipantsChangedEvent.effectiveProfileIdsUpdated,
                ControlMessage.ParticipantsUpdated(chatParticipantsChangedEvent.chatId),
            )
        }
    }

    /**
     * Read state is per profile, so only the profile that marked the chat is notified.
     */
    @EventListener
    @Async
    fun onChatMarkedAsRead(chatMarkedAsReadEvent: ChatMarkedAsReadEvent) {
        sendControlMessageToDirectParticipants(
            setOf(chatMarkedAsReadEvent.profileId),
            ControlMessage.ChatMarkedAsRead(chatMarkedAsReadEvent.chatId, chatMarkedAsReadEvent.readDate),
        )
    }

    @EventListener
    @Async
    fun onChatMarkedAsUnread(chatMarkedAsUnreadEvent: ChatMarkedAsUnreadEvent) {
        // Like onChatMarkedAsRead, only the acting profile is notified.
        sendControlMessageToDirectParticipants(setOf(chatMarkedAsUnreadEvent.profileId), ControlMessage.ChatMarkedAsUnread(chatMarkedAsUnreadEvent.chatId))
    }

    /**
     * Applies only when both versions are multi-user chats. Participants are loaded once if the
     * title or the icon changed. Each change sends its own control message, so changing both
     * publishes two messages.
     */
    @EventListener
    @Async
    fun onChatUpdated(chatUpdatedEvent: ChatUpdatedEvent) {
        val newChat = chatUpdatedEvent.newChat
        val oldChat = chatUpdatedEvent.oldChat

        if (newChat is MultiUserChat && oldChat is MultiUserChat) {
            if (newChat.title != oldChat.title || newChat.iconId != oldChat.iconId) {
                val profileIdsAndGroupIdsInChat = chatParticipantService.findByChatId(chatUpdatedEvent.chatId).map { it.participantId }
                val userGroupIds = profileIdsAndGroupIdsInChat.filterIsInstance<UserGroupId>().toSet()

                if (newChat.title != oldChat.title) {
                    publishControlMessageToUserGroupsAndChat(userGroupIds, chatUpdatedEvent.chatId, ControlMessage.ChatTitleChanged(chatUpdatedEvent.chatId))
                }
                if (newChat.iconId != oldChat.iconId) {
                    publishControlMessageToUserGroupsAndChat(userGroupIds, chatUpdatedEvent.chatId, ControlMessage.ChatIconChanged(chatUpdatedEvent.chatId))
                }
            }
        }
    }

    @EventListener
    @Async
    fun onChatSettingsChanged(chatSettingsChangedEvent: ChatSettingsChangedEvent) {
        // Settings are per profile, so only that profile is notified.
        sendControlMessageToDirectParticipants(setOf(chatSettingsChangedEvent.profileId), ControlMessage.ChatSettingsChanged(chatSettingsChangedEvent.chatId))
    }

    /**
     * AFTER_COMMIT means this runs only after the publishing transaction commits, so the
     * participant reads see committed data. A rolled-back pin sends nothing.
     */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    fun onMessagePinned(messagePinnedEvent: MessagePinnedEvent) {
        val profileIdsAndGroupIdsInChat = chatParticipantService.findByChatId(messagePinnedEvent.chatId).map { it.participantId }
        val userGroupIds = profileIdsAndGroupIdsInChat.filterIsInstance<UserGroupId>().toSet()

        // Authors of all pinned messages in the event are collected into a set, so they are loaded
        // with a single findByIds call.
        val profileIds = messagePinnedEvent.pinnedMessages.map { pm -> pm.message.author }.toSet()
        val additionalProfiles = findProfileDtos(profileIds)

        val controlMessage = ControlMessage.PinnedMessagesUpdated(
            messagePinnedEvent.chatId,
            messagePinnedEvent.pinnedMessages.map { pm ->
                pm.toPinnedMessageDto(additionalProfiles.getOrNotFound(pm.message.author))
            },
        )
        publishControlMessageToUserGroupsAndChat(userGroupIds, messagePinnedEvent.chatId, controlMessage)
    }

    /**
     * Mirrors onMessagePinned and also sends PinnedMessagesUpdated, built from whatever
     * pinnedMessages the unpin event carries.
     */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    fun onMessageUnpinned(messageUnpinnedEvent: MessageUnpinnedEvent) {
        val profileIdsAndGroupIdsInChat = chatParticipantService.findByChatId(messageUnpinnedEvent.chatId).map { it.participantId }
        val userGroupIds = profileIdsAndGroupIdsInChat.filterIsInstance<UserGroupId>().toSet()

        val profileIds = messageUnpinnedEvent.pinnedMessages.map { pm -> pm.message.author }.toSet()
        val additionalProfiles = findProfileDtos(profileIds)

        val controlMessage = ControlMessage.PinnedMessagesUpdated(
            messageUnpinnedEvent.chatId,
            messageUnpinnedEvent.pinnedMessages.map { pm ->
                pm.toPinnedMessageDto(additionalProfiles.getOrNotFound(pm.message.author))
            },
        )
        publishControlMessageToUserGroupsAndChat(userGroupIds, messageUnpinnedEvent.chatId, controlMessage)
    }


    /**
     * Consumes the tasks enqueued by the enqueue* helpers in batches. The record key is the node
     * name and the value is the operation.
     */
    @KafkaListener(
        id = "pubSubOperationConsumer",
        containerFactory = "pubSubOperationConsumerFactory",
        topics = [PubSubOperationKafkaProducer.TOPIC],
        idIsGroup = false,
    )
    internal fun onPubSubOperation(records: ConsumerRecords<String, KafkaPubSubOperation>) {
        try {
            // Records that failed deserialization are filtered out by the helper, and records with
            // a null value are skipped.
            records.filterAndLogDeserializationErrors().forEach { record ->
                record.value()?.let { kafkaPubSubOperation ->
                    val pubSubOperation = kafkaPubSubOperation.toPubSubOperation()
                    publishStanza(pubSubOperation, record.key())
                }
            }
        } catch (e: Throwable) {
            // The exception is logged and rethrown so the listener container's error handling sees
            // the failure. Records after the failing one in the batch are not processed in this
            // call.
            LOG.error("Error while processing PubSubOperation records", e)
            throw e
        }
    }

    /**
     * Maps each operation to one REST call on the named node. Creating, deleting and
     * (un)subscribing pass the node name through, while publishing first reloads the message.
     */
    fun publishStanza(pubSubOperation: PubSubOperation, nodeName: String) {
        when (pubSubOperation) {
            is PubSubOperation.CreateNode -> xmppRestApiService.createNode(nodeName)
            is PubSubOperation.DeleteNode -> xmppRestApiService.deleteNode(nodeName)
            is PubSubOperation.Subscribe -> xmppRestApiService.sendSubscribeStanza(nodeName, pubSubOperation.subscribers)
            is PubSubOperation.Unsubscribe -> xmppRestApiService.sendUnsubscribeStanza(nodeName, pubSubOperation.subscribers)
            is PubSubOperation.PublishMessage -> publishGroupChatMessage(nodeName, pubSubOperation.chatMessageId)
        }
    }

    /**
     * A null id is a no-op. A message that is no longer in the database is logged and dropped, not
     * retried.
     */
    private fun publishGroupChatMessage(nodeName: String, chatMessageId: ChatMessageId?) {
        if (chatMessageId == null) {
            //Nothing to do
            return
        }
        chatMessageService.findById(chatMessageId).ifPresentOrElse({ chatMessage ->
            val chatId = ChatId.fromCanonicalId(nodeName)
            val groupIds = chatParticipantService.findByChatId(chatId).map { it.participantId }.filterIsInstance<UserGroupId>().toSet()

            // User messages are published with the full DTO. System and deleted messages become a
            // LoadMessage sent through the Sync variant of the publish call, unlike the event
            // handlers, which use the default.
            when (chatMessage) {
                is UserMessage -> xmppRestApiService.publishChatMessage(nodeName, chatMessage.getUserMessageDto(), groupIds)
                is SystemMessage, is DeletedMessage ->
                    publishControlMessageToUserGroupsAndChat(groupIds, chatId, ControlMessage.LoadMessage(chatId, chatMessage.id), sync = true)
            }
        }, {
            LOG.info("Could not load message with id {} from db while trying to publish message.", chatMessageId)
        })
    }

    /**
     * Direct delivery for one-on-one chats. Only user messages carry content; system and deleted
     * messages are sent as LoadMessage pointing at their id.
     */
    private fun sendChatMessage(recipients: Set<ProfileId>, message: ChatMessage) = when (message) {
        is UserMessage -> xmppRestApiService.sendChatMessage(recipients, message.getUserMessageDto())
        is SystemMessage -> sendControlMessageToDirectParticipants(recipients, message.toControlMessage())
        is DeletedMessage -> sendControlMessageToDirectParticipants(recipients, message.toControlMessage())
    }

    /**
     * Builds the outgoing DTO for a user message. A cited message id that no longer resolves
     * throws NotFoundException. Reactions are fetched for this single id. For example, reactions
     * by A and B, author A and cited author C give the set {A, B, C}, which is resolved by one
     * findByIds call.
     */
    private fun UserMessage.getUserMessageDto(): UserMessageDto {
        val citedMessage = citedMessageId?.let { citedMessageId ->
            chatMessageService.findById(citedMessageId).orElseThrow { NotFoundException("Cited Message could not be found") }
        }
        val reactions = chatMessageService.getReactions(setOf(id)).get(id).orEmpty()
        val profileIds = reactions.map { reaction ->
            reaction.authorId
        }.toSet() + author + setOfNotNull(citedMessage?.author)

        val additionalProfiles = findProfileDtos(profileIds)

        val citedMessageDto = citedMessage?.toChatMessageDto(
            author = additionalProfiles.getOrNotFound(citedMessage.author),
            localizedMessage = (citedMessage as? UserMessage)?.message.orEmpty(),
        )

        return toUserMessageDto(
            author = additionalProfiles.getOrNotFound(author),
            citedMessage = citedMessageDto,
            reactions = reactions.map { reaction ->
                reaction.toChatMessageReactionDto(additionalProfiles.getOrNotFound(reaction.authorId))
            },
        )
    }

    /**
     * Ids without a profile are simply absent from the map; getOrNotFound turns that absence into
     * an error when the id is used.
     */
    private fun findProfileDtos(profileIds: Set<ProfileId>): Map<ProfileId, ProfileDto> =
        profileService.findByIds(profileIds).mapValues { it.value.toProfileDto() }

    private fun sendControlMessageToDirectParticipants(recipients: Set<ProfileId>, message: ControlMessage) =
        xmppRestApiService.sendControlMessage(recipients, message.toControlMessageDto())

    /**
     * The node name is the chat's canonical id, the same form publishGroupChatMessage parses back.
     * sync only chooses between the two publish calls on XmppRestApiService.
     */
    private fun publishControlMessageToUserGroupsAndChat(userGroupIds: Set<UserGroupId>, chatId: ChatId, message: ControlMessage, sync: Boolean = false) {
        if(sync){
            xmppRestApiService.publishControlMessageSync(chatId.toCanonicalId(), message.toControlMessageDto(), userGroupIds)
        } else {
            xmppRestApiService.publishControlMessage(chatId.toCanonicalId(), message.toControlMessageDto(), userGroupIds)

        }
    }

    private fun enqueueCreateNodeTask(nodeId: Id) = pubSubOperationKafkaProducer.send(nodeId, PubSubOperation.CreateNode)
    private fun enqueueDeleteNodeTask(nodeId: Id) = pubSubOperationKafkaProducer.send(nodeId, PubSubOperation.DeleteNode)
    /**
     * An empty set enqueues nothing. Otherwise the set is split by SUBSCRIBER_PARTITION_SIZE, so
     * 450 subscribers become Subscribe records of 200, 200 and 50, all keyed by the same node id.
     */
    private fun enqueueSubscribeTask(nodeId: Id, subscriber: Set<ProfileId>) {
        if (subscriber.isEmpty()) {
            return
        }
        subscriber.chunked(SUBSCRIBER_PARTITION_SIZE) { chunkedSubscriberList ->
            pubSubOperationKafkaProducer.send(nodeId, PubSubOperation.Subscribe(chunkedSubscriberList))
        }
    }

    /**
     * Same splitting as enqueueSubscribeTask, producing Unsubscribe records.
     */
    private fun enqueueUnsubscribeTask(nodeId: Id, subscriber: Set<ProfileId>) {
        if (subscriber.isEmpty()) {
            return
        }
        subscriber.chunked(SUBSCRIBER_PARTITION_SIZE) { chunkedSubscriberList ->
            pubSubOperationKafkaProducer.send(nodeId, PubSubOperation.Unsubscribe(chunkedSubscriberList))
        }
    }

    /**
     * Only the message id is enqueued; the message body is loaded when the consumer runs.
     */
    private fun enqueuePublishMessage(nodeId: Id, chatMessageId: ChatMessageId) = pubSubOperationKafkaProducer.send(nodeId, PubSubOperation.PublishMessage(chatMessageId))
    /**
     * System and deleted messages both become LoadMessage, so clients fetch the current state by
     * id.
     */
    private fun SystemMessage.toControlMessage() = ControlMessage.LoadMessage(chatId, id)
    private fun DeletedMessage.toControlMessage() = ControlMessage.LoadMessage(chatId, id)
}
