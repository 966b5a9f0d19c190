/*
 * Manages chat records: creating group and one-on-one chats, renaming them, changing icons through
 * drive uploads, keeping lastMessageId, sortDate and syncDate current as messages arrive, pinning
 * messages, and marking chats deleted or restoring them. Reads and writes go through
 * chatRepository. Participants are handled by ChatParticipantService and permission items by
 * PermissionService. Most events are published through transactionUtils.afterCommit, so listeners
 * only see committed state. Pin and unpin events are published inside the transaction. Title, icon
 * and message changes move syncDate, so findIdsByUpdatedSyncDate reports the chat again to syncing
 * clients.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.PinnedMessage
import de.braretix.chat.business.model.PinnedMessageInfo
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMarkedForDeletionEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.MessagePinnedEvent
import de.braretix.chat.business.model.event.MessageUnpinnedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.ChatAlreadyExistsException
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.Offset
import de.braretix.chat.model.Offset.Companion.toPageable
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatMessageAttachmentRepository
import de.braretix.chat.persistence.ChatMessageAttachmentSpecifications
import de.braretix.chat.persistence.ChatMessageRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.PinnedChatMessageRepository
import de.braretix.chat.persistence.model.DbChat.Companion.toChat
import de.braretix.chat.persistence.model.DbChat.Companion.toDbChat
import de.braretix.chat.persistence.model.DbChatDeletion
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import de.braretix.chat.persistence.model.DbChatMessageAttachment.Companion.toChatMessageAttachment
import de.braretix.chat.persistence.model.DbPinnedChatMessage
import de.braretix.chat.persistence.model.DbPinnedChatMessage.Companion.toPinnedMessageInfo
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.isImageContentType
import de.braretix.chat.util.sortDesc

import java.time.Clock
import java.time.Instant
import java.util.LinkedHashSet
import java.util.Optional
import java.util.stream.Stream

import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.data.domain.Page
import org.springframework.data.jpa.domain.Specification
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile

@Service
class ChatService(
        private val permissionService: PermissionService,
        private val chatParticipantService: ChatParticipantService,
        private val userGroupService: UserGroupService,
        private val driveService: DriveService,
        private val chatRepository: ChatRepository,
        private val chatDeletionRepository: ChatDeletionRepository,
        private val chatMessageAttachmentRepository: ChatMessageAttachmentRepository,
        private val chatMessageRepository: ChatMessageRepository,
        private val pinnedChatMessageRepository: PinnedChatMessageRepository,
        private val applicationEventPublisher: ApplicationEventPublisher,
        private val transactionUtils: TransactionUtils,
        private val clock: Clock
) {

    /**
     * Validates first, saves the chat, then stores the participants in the same transaction. The
     * creation event and the permission item follow only after commit, so a failing participant
     * write leaves neither behind.
     */
    @Transactional
    fun createChat(
            chat: Chat,
            participants: Map<ParticipantId, PermissionType>,
            creator: ProfileId
    ): Chat {
        // Throws for an id already in use, an empty participant map, an invalid one-on-one set or
        // a blank group title, before anything is written.
        val validatedChat = validatedForCreate(chat, participants, creator)
        val dbChat = validatedChat.toDbChat()
        val savedChat =
                chatRepository.save(
                        dbChat
                ).toChat()

        chatParticipantService.setParticipants(savedChat.id, participants, creator, isNewChat = true)

        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                    ChatCreatedEvent(
                            this,
                            savedChat.id,
                            savedChat,
                            creator
                    )
            )

            // Runs after the ChatCreatedEvent has been published within the same after-commit
            // callback. Swapping the two calls changes what synchronous listeners of that event
            // can find.
            permissionService.addPermissionItemForNewChat(savedChat.id, savedChat.tenantId)
        }

        return savedChat
    }

    /**
     * Both profiles become MANAGER and all timestamps come from one clock reading. If
     * chatPartnerId equals creator, the map collapses to one entry and createChat refuses it as
     * not having exactly 2 participants.
     */
    @Transactional
    fun createOneOnOneChat(chatPartnerId: ProfileId, creator: ProfileId, tenantId: TenantId): Chat {
        val now = clock.instant()
        val newId = ChatId.generate()
        val chat = OneOnOneChat(newId, tenantId, null, now, now, now, now)
        return createChat(
                chat,
                mapOf(
                        chatPartnerId to PermissionType.MANAGER,
                        creator to PermissionType.MANAGER
                ),
                creator
        )
    }

    /**
     * Uploads the icon first and creates the chat inside drive's callback, with the uploaded
     * document as iconId. A non-image upload throws in validateImage before createChat is reached.
     */
    fun createChatWithIcon(
        chat: MultiUserChat,
        participants: Map<ParticipantId, PermissionType>,
        creator: ProfileId,
        icon: MultipartFile
    ): Chat {
        return driveService.uploadFiles(listOf(icon), chat.id.toAssetPermissionId(), creator) { driveAttachments ->
            val driveAttachment = driveAttachments.firstOrNull()
            validateImage(driveAttachment)
            val newChat = chat.copy(iconId = driveAttachment?.driveDocumentId)
            createChat(newChat, participants, creator)
        }
    }

    /**
     * An unchanged title returns the stored chat with no save and no event. Otherwise syncDate
     * moves to now and a blank title is refused before saving.
     */
    fun updateUserGroupChatTitle(id: ChatId, title: String, updater: ProfileId): Chat {
        val oldChat = getById(id)
        if (oldChat !is MultiUserChat) {
            throw ValidationException("Update a chat title is only allowed for MULTI_USER_CHATs")
        }
        if (oldChat.title == title) {
            return oldChat
        }
        val newChat = oldChat.copy(title = title, syncDate = clock.instant())
        validateTitle(newChat)
        return updateChat(oldChat, newChat, updater)
    }

    /**
     * A UserMessage moves lastMessageId and sortDate, so the chat rises in getRecentChats. System
     * and deleted messages only move syncDate, so clients resync the chat without it changing
     * place in the list. The message author becomes the updater in ChatUpdatedEvent.
     */
    fun updateOnNewMessage(message: ChatMessage): Chat {
        val oldChat = getById(message.chatId)
        val newChat = when (message) {
            is UserMessage -> oldChat.copy(lastMessageId = message.id, sortDate = message.createdAt, syncDate = message.updatedAt)
            is SystemMessage -> oldChat.copy(syncDate = message.updatedAt)
            is DeletedMessage -> oldChat.copy(syncDate = message.updatedAt)
        }
        return updateChat(oldChat, newChat, message.author)
    }

    fun findById(id: ChatId): Optional<Chat> {
        return chatRepository.findById(id.value).map { it.toChat() }
    }

    fun getById(id: ChatId): Chat {
        return findById(id).orElseThrow {
            NotFoundException("Chat with id $id does not exist.")
        }
    }

    /**
     * pinMessage loads the chat through this query before it reads and trims the chat's pins. It
     * throws NotFoundException for an unknown chat.
     */
    private fun getByIdForUpdate(id: ChatId): Chat {
        return chatRepository.findByIdForUpdate(id.value).map { it.toChat() }.orElseThrow {
            NotFoundException("Chat with id $id does not exist.")
        }
    }

    /**
     * A chat of another tenant yields NotAllowedException rather than NotFoundException.
     */
    fun getByIdForTenant(id: ChatId, tenantId: TenantId): Chat {
        val chat = getById(id)
        if (chat.tenantId != tenantId) {
            throw NotAllowedException("Chat $id does not belong to the current tenant")
        }
        return chat
    }

    /**
     * Queries at most MAX_IN_CLAUSE_PARAMS ids at a time. With a limit of 1000, for example, 2500
     * ids take three queries. Ids without a row are simply missing from the map.
     */
    fun findByIds(ids: Set<ChatId>): Map<ChatId, Chat> {
        return ids
                .asSequence()
                .map { it.value }
                .chunked(MAX_IN_CLAUSE_PARAMS)
                .flatMap {
                    chatRepository.findAllById(it)
                }.map {
                    it.toChat()
                }.toList().associateBy { it.id }
    }

    fun existsById(id: ChatId): Boolean {
        return chatRepository.existsById(id.value)
    }

    /**
     * Only pins without deletedAt, oldest pin first.
     */
    fun getPinnedMessages(chatId: ChatId): List<PinnedMessage> {
        return toPinnedMessages(pinnedChatMessageRepository.findAllByDeletedAtIsNullAndChatIdOrderByCreatedAtAsc(chatId.value))
    }

    /**
     * Grouped by the pinned message's chat; a chat for which the query returns no pins gets no
     * key.
     */
    fun getPinnedMessages(chatIds: Set<ChatId>): Map<ChatId, List<PinnedMessage>> {
        return toPinnedMessages(
                pinnedChatMessageRepository.findByChatIds(chatIds.map { it.value })
        ).groupBy { it.message.chatId }
    }

    fun getPinnedMessageInfos(chatIds: Set<ChatId>): List<PinnedMessageInfo> {
        return toPinnedMessageInfos(pinnedChatMessageRepository.findByChatIds(chatIds.map { it.value }))
    }

    fun getUpdatedPinnedMessageInfos(participantIds: Set<ParticipantId>, updatedSince: Instant): List<PinnedMessageInfo> {
        return toPinnedMessageInfos(
                pinnedChatMessageRepository.findByUpdatedAtGreaterThanAndParticipantIdsIn(
                        updatedSince,
                        participantIds.map { it.toCanonicalId() }
                )
        )
    }

    /**
     * Loads the message, checks that it belongs to chatId, loads the chat and validates the pin.
     * It then replaces any earlier pin row of the message, saves the new pin and trims the chat
     * down to the newest MAX_PINNED_MESSAGES live pins.
     */
    @Transactional
    fun pinMessage(chatId: ChatId, messageId: ChatMessageId, expiresAt: Instant?, pinnedBy: ProfileId): List<PinnedMessage> {
        val message = chatMessageRepository.findById(messageId.value)
                .map { it.toChatMessage() }
                .orElseThrow { NotFoundException("Chat message with id $messageId does not exist.") }

        if (message.chatId != chatId) {
            throw NotFoundException("Chat message with id $messageId does not exist in chat $chatId.")
        }

        val chat = getByIdForUpdate(chatId)
        validatePin(chat, message, expiresAt)

        // An earlier row for this message, live or soft deleted, is deleted and flushed first. The
        // delete then reaches the database before the new row with the same message id is
        // inserted.
        pinnedChatMessageRepository.findById(messageId.value).ifPresent {
            pinnedChatMessageRepository.deleteById(it.messageId)
            pinnedChatMessageRepository.flush()
        }
        pinnedChatMessageRepository.save(DbPinnedChatMessage(messageId.value, message.chatId.value, expiresAt))
        val pinnedMessages = pinnedChatMessageRepository.findAllByDeletedAtIsNullAndChatIdOrderByCreatedAtAsc(message.chatId.value)
        // only the newest pins are kept, older ones are soft deleted
        val pinsToRemove = pinnedMessages.dropLast(MAX_PINNED_MESSAGES)
        val now = clock.instant()
        pinsToRemove.forEach { it.deletedAt = now }
        pinnedChatMessageRepository.saveAll(pinsToRemove)

        // Built from the list read before trimming, so it holds exactly the pins that stay live.
        val remainingPinnedMessages = toPinnedMessages(pinnedMessages.takeLast(MAX_PINNED_MESSAGES))
        // Published inside the transaction; ChatMessageService.onMessagePinned waits for commit
        // and then writes the MessagePinned system message in a new transaction.
        applicationEventPublisher.publishEvent(MessagePinnedEvent(this, message.chatId, messageId, pinnedBy, remainingPinnedMessages))

        return remainingPinnedMessages
    }

    /**
     * A pin belonging to another chat is refused. A missing or already soft-deleted pin returns
     * the current live pins with no event. Otherwise the pin is soft deleted and
     * MessageUnpinnedEvent is published.
     */
    @Transactional
    fun unpinMessage(chatId: ChatId, messageId: ChatMessageId): List<PinnedMessage> {
        return pinnedChatMessageRepository.findById(messageId.value)
            .map { pin ->
                if (pin.chatId != chatId.value) {
                    throw ValidationException("Message $messageId is not pinned in chat $chatId")
                }
                if (pin.deletedAt != null) {
                    return@map getPinnedMessages(chatId)
                }
                softDeletePin(chatId, pin)
            }
            .orElseGet { getPinnedMessages(chatId) }
    }

    /**
     * Called from ChatMessageService.delete. Does nothing when the message has no pin row or its
     * pin already has deletedAt.
     */
    fun removePinForDeletedMessage(chatId: ChatId, messageId: ChatMessageId) {
        pinnedChatMessageRepository.findById(messageId.value)
            .ifPresent { pin ->
                if (pin.deletedAt != null) {
                    return@ifPresent
                }
                softDeletePin(chatId, pin)
            }
    }

    /**
     * The pin row is kept and only gets deletedAt. The list is read again after the save, and the
     * same list is returned and sent with MessageUnpinnedEvent.
     */
    private fun softDeletePin(chatId: ChatId, pin: DbPinnedChatMessage): List<PinnedMessage> {
        pin.deletedAt = clock.instant()
        pinnedChatMessageRepository.save(pin)
        val pinnedMessages = getPinnedMessages(chatId)
        applicationEventPublisher.publishEvent(MessageUnpinnedEvent(this, chatId, pinnedMessages))
        return pinnedMessages
    }

    /**
     * Pins are allowed only in group chats and only on user messages. An expiry, if given, must
     * lie strictly after now; an expiry equal to the current instant is refused.
     */
    private fun validatePin(chat: Chat, message: ChatMessage, expiresAt: Instant?) {
        if (chat !is MultiUserChat) {
            throw ValidationException("Pinning messages is only allowed in multi user chats")
        }
        if (message !is UserMessage) {
            throw ValidationException("Only user messages can be pinned")
        }
        if (expiresAt != null && !expiresAt.isAfter(clock.instant())) {
            throw ValidationException("Pin expiration must be in the future")
        }
    }

    /**
     * Loads every pinned message with one findAllById call. getValue throws if a pin points at a
     * message that is gone. A pin on a non-user message is treated as a broken state, since
     * validatePin never allows one. pinnedAt is the pin row's createdAt and must be set.
     */
    private fun toPinnedMessages(pinnedMessages: List<DbPinnedChatMessage>): List<PinnedMessage> {
        val messagesById = chatMessageRepository.findAllById(pinnedMessages.map { it.messageId })
            .associateBy { it.id }

        return pinnedMessages.map { pinnedMessage ->
            val message = messagesById.getValue(pinnedMessage.messageId).toChatMessage()
            if (message !is UserMessage) {
                throw IllegalStateException("Only user messages can be pinned")
            }
            PinnedMessage(
                    message = message,
                    pinnedAt = checkNotNull(pinnedMessage.createdAt),
                    expiresAt = pinnedMessage.expiresAt
            )
        }
    }

    /**
     * The profile sees chats in which it takes part directly or through any of its user groups;
     * both kinds of id are matched, ordered by sortDate descending.
     */
    fun getRecentChats(currentProfileId: ProfileId, tenantId: TenantId, offset: Offset): Page<Chat> {
        val userGroupIds =  userGroupService.getUserGroupIdsByProfileId(currentProfileId)
        val participantIds = userGroupIds + currentProfileId
        return findByTenantIdAndParticipantIds(tenantId, participantIds, offset)
    }

    /**
     * The stream is read lazily from the database. Callers consume and close it while a
     * transaction is open, as Spring Data JPA stream queries require.
     */
    @Transactional
    fun streamAllIds(): Stream<ChatId> {
        return chatRepository.streamAllIds()
                .map { ChatId(it) }
    }

    @Transactional
    fun findIdsByType(type: ChatType): Stream<ChatId> {
        return chatRepository.findAllChatIdsByType(type)
                .map { ChatId(it) }
    }

    /**
     * Chats of any of the given participants whose syncDate is later than the given instant;
     * matching uses canonical ids and the result keeps the query's order.
     */
    fun findIdsByUpdatedSyncDate(
        participantIds: Iterable<ParticipantId>,
        syncDate: Instant
    ): Set<ChatId> {
        return chatRepository.findChatsBySyncDateGreaterThanAndParticipantIds(
            participantIds.map { it.toCanonicalId() },
            syncDate
        )
            .mapTo(LinkedHashSet()) { ChatId(it) }
    }

    fun findIdsOfProfile(
        profileId: ProfileId,
        tenantId: TenantId
    ): Set<ChatId> {
        return chatRepository.findChatIdsOfProfile(profileId.toCanonicalId(), tenantId.value)
            .mapTo(LinkedHashSet()) { ChatId(it) }
    }

    fun findOneOnOneIdsWithUpdatedPartnerProfile(
        profileId: ProfileId,
        updatedSince: Instant
    ): Set<ChatId> {
        return chatRepository.findOneOnOneChatsByOtherUserUpdatedAtGreaterThan(
            profileId.toCanonicalId(),
            updatedSince
        )
            .mapTo(LinkedHashSet()) { ChatId(it) }
    }

    /**
     * Marks the chat deleted without removing its row: a deletion entry is written and the
     * participants are moved aside. ChatCleanupService.cleanupChats purges the chat once that
     * entry is older than cleanupAfter; until then restoreChat can undo both steps.
     */
    @Transactional
    fun delete(id: ChatId, deletedBy: ProfileId) {
        val deletedChat = getById(id)
        chatDeletionRepository.save(DbChatDeletion(id, deletedBy))
        val movedParticipants = chatParticipantService.moveParticipantsToDeleted(id, deletedBy)

        transactionUtils.afterCommit {
            // Permissions are removed before the event is published, and both happen only after
            // commit.
            permissionService.removePermissionsForDeletedChat(id)
            applicationEventPublisher.publishEvent(
                    ChatMarkedForDeletionEvent(
                            this,
                            deletedChat,
                            deletedBy,
                            movedParticipants
                    )
            )
        }
    }

    /**
     * When withAttachmentType yields null, only the chat condition applies; paging and order come
     * from offset.
     */
    fun findAttachmentsForChat(chatId: ChatId, offset: Offset, attachmentFilter: AttachmentFilter? = null): Page<ChatMessageAttachment> {
        val specification: Specification<DbChatMessageAttachment> =
                ChatMessageAttachmentSpecifications.withChatId(chatId.value)
                        .andIfPresent(ChatMessageAttachmentSpecifications.withAttachmentType(attachmentFilter))

        val page = chatMessageAttachmentRepository.findAll(specification, offset.toPageable())
        return page.map { it.toChatMessageAttachment() }
    }

    /**
     * Checks only that the chat row still exists, then removes the deletion entry and moves the
     * participants back. No event is published here.
     */
    @Transactional
    fun restoreChat(id: ChatId, restoredBy: ProfileId) {
        if (!existsById(id)) {
            throw NotFoundException("Can't restore chat with id: $id. A Chat with this id does not exist.")
        }
        chatDeletionRepository.deleteById(id.value)
        chatParticipantService.moveParticipantsFromDeleted(id, restoredBy)
    }

    /**
     * Only activation changes lead to the bulk syncDate update. That update makes the affected
     * chats appear again in findIdsByUpdatedSyncDate.
     */
    @EventListener
    @Transactional
    fun onProfileUpdated(profileUpdatedEvent: ProfileUpdatedEvent) {
        if (profileUpdatedEvent.isActivationUpdate()) {
            chatRepository.updateSyncDateForMultiUserChatsWithManagerOrWriterParticipant(profileUpdatedEvent.profileId.toCanonicalId(), Instant.now())
        }
    }

    private fun findByTenantIdAndParticipantIds(tenantId: TenantId, participantIds: Set<ParticipantId>, offset: Offset): Page<Chat> {
        val page = chatRepository.findChatHavingMessagesByTenantIdAndParticipantIdIn(
            tenantId.value,
            participantIds.map { it.toCanonicalId() },
            offset.toPageable(sortDesc("sortDate"))
        )

        return page.map { it.toChat() }
    }

    /**
     * Saves newChat over the stored row. After commit it publishes both versions, so listeners
     * such as ChatMessageService.onChatUpdated can compare title and icon.
     */
    private fun updateChat(oldChat: Chat, newChat: Chat, updater: ProfileId): Chat {
        val savedChat =
                chatRepository.save(
                        newChat.toDbChat()
                ).toChat()
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                    ChatUpdatedEvent(
                            this,
                            savedChat.id,
                            oldChat,
                            savedChat,
                            updater
                    )
            )
        }
        return savedChat
    }

    private fun validatedForCreate(
            chat: Chat,
            participants: Map<ParticipantId, PermissionType>,
            creator: ProfileId
    ): Chat {
        // The id check runs first, so a reused id is reported even when the participants are also
        // invalid.
        if (existsById(chat.id)) {
            throw ChatAlreadyExistsException(
                    chat.id,
                    "Can't create chat with id: ${chat.id}. A Chat with this id already exists."
            )
        }

        when {
            participants.isEmpty() -> throw ValidationException("Create a new chat without participants is not allowed.")
            // Example: creator C with partner profile P gives {C, P} and passes. {C, G} with user
            // group G passes the size and creator checks but fails here, because no ProfileId
            // other than C exists.
            chat is OneOnOneChat -> {
                if (participants.size != 2) {
                    throw ValidationException("Creating ONE_ON_ONE chat without exactly 2 participants is not allowed.")
                }

                if (!participants.containsKey(creator)) {
                    throw ValidationException("Creating ONE_ON_ONE chat for other participants is not allowed.")
                }

                val chatPartnerId = participants.keys
                        .filterIsInstance<ProfileId>()
                        .firstOrNull { it != creator }
                        ?: throw ValidationException("Creating ONE_ON_ONE chat without a single (profile) chat partner is not allowed.")

                // A second one-on-one chat between the same two profiles is refused; the exception
                // carries the id of the existing chat.
                val existingOneOnOneChatId = chatParticipantService.getOneOnOneChatIdByChatPartnerId(chatPartnerId, creator)
                if (existingOneOnOneChatId != null) {
                    throw ChatAlreadyExistsException(existingOneOnOneChatId, "A ONE_ON_ONE chat with this chat partner already exists.")
                }
            }
        }

        // Group chats need a non-blank title; one-on-one chats have none to check.
        validateTitle(chat)

        return chat
    }

    /**
     * Only group chats can have an icon. The upload happens first; validation, removal of the old
     * document and the save all run in drive's callback.
     */
    fun updateChatIcon(
        chatId: ChatId,
        icon: MultipartFile,
        updater: ProfileId
    ): Chat {
        val oldChat = getById(chatId)
        if (oldChat !is MultiUserChat) {
            throw ValidationException("Tried to set chat icon for non-multi-user-chat with id $chatId")
        }

        return driveService.uploadFiles(listOf(icon), chatId.toAssetPermissionId(), updater) { driveAttachments ->
            val driveAttachment = driveAttachments.firstOrNull()
            validateImage(driveAttachment)
            // The old icon is deleted only once the new one is an image, so a refused upload keeps it.
            oldChat.iconId?.let {
                driveService.deleteFiles(listOf(DriveDocumentId(it.value)), updater)
            }
            // syncDate moves so syncing clients pick up the new icon.
            val newChat = oldChat.copy(iconId = driveAttachment?.driveDocumentId, syncDate = clock.instant())
            updateChat(oldChat, newChat, updater)
        }
    }

    /**
     * A chat without an icon is returned unchanged, with no drive call and no event.
     */
    fun deleteChatIcon(
        chatId: ChatId,
        deleter: ProfileId
    ): Chat {
        val oldChat = getById(chatId)
        if (oldChat !is MultiUserChat) {
            throw ValidationException("Tried to delete chat icon for non-multi-user-chat with id $chatId")
        }
        val iconId = oldChat.iconId ?: return oldChat
        driveService.deleteFiles(listOf(DriveDocumentId(iconId.value)), deleter)
        val newChat = oldChat.copy(iconId = null, syncDate = clock.instant())
        return updateChat(oldChat, newChat, deleter)
    }

    companion object {
        /**
         * Allows a single live pin per chat; pinMessage soft deletes every older one.
         */
        private const val MAX_PINNED_MESSAGES = 1

        private fun validateTitle(chat: Chat) {
            when (chat) {
                is MultiUserChat -> if (chat.title.isBlank()) {
                    throw ValidationException("A title is required for a MULTI_USER_CHAT")
                }
                is OneOnOneChat -> Unit
            }
        }

        private fun validateImage(driveAttachment: DriveAttachment?) {
            // A missing attachment, a missing content type or a non-image type all fail, because
            // only a literal true passes.
            if (driveAttachment?.contentType?.isImageContentType() != true) {
                throw ValidationException("Tried to upload non-image document")
            }
        }

        /**
         * Lets updateOnNewMessage set the three shared fields without knowing the subtype; each
         * branch calls the subtype's own copy.
         */
        private fun Chat.copy(
                lastMessageId: ChatMessageId? = this.lastMessageId,
                sortDate: Instant = this.sortDate,
                syncDate: Instant = this.syncDate
        ): Chat {
            return when (this) {
                is MultiUserChat -> this.copy(lastMessageId = lastMessageId, sortDate = sortDate, syncDate = syncDate)
                is OneOnOneChat -> this.copy(lastMessageId = lastMessageId, sortDate = sortDate, syncDate = syncDate)
            }
        }

        /**
         * Maps each pin row as it comes, keeping the repository's order.
         */
        private fun toPinnedMessageInfos(pinnedMessages: List<DbPinnedChatMessage>): List<PinnedMessageInfo> {
            return pinnedMessages.map {
                it.toPinnedMessageInfo()
            }
        }
    }
}

/**
 * Adds other with and when it is not null, and keeps the receiver if and returns null.
 */
private infix fun <T : Any> Specification<T>.andIfPresent(other: Specification<T>?): Specification<T> = if (other != null) and(other) ?: this else this
