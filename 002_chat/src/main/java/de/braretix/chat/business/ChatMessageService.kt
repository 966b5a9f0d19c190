package de.braretix.chat.business

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.toDbChatMessageAttachment
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.PersonMention.Companion.toDbPersonMention
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.business.model.drive.DriveAttachment.Companion.toDbChatMessageAttachment
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.MessagePinnedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.exception.ChatMessageAlreadyExistsException
import de.braretix.chat.exception.CitationDoesNotExistException
import de.braretix.chat.exception.CitationOfNonUserMessageException
import de.braretix.chat.exception.CrossChatCitationException
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ReactionId
import de.braretix.chat.model.ReactionId.Companion.toReactionId
import de.braretix.chat.persistence.ChatMessageReactionRepository
import de.braretix.chat.persistence.ChatMessageRepository
import de.braretix.chat.persistence.ChatMessageSpecifications
import de.braretix.chat.persistence.RemovedMessageReactionForSyncRepository
import de.braretix.chat.persistence.model.DbChatMessage
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toChatMessage
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toDbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import de.braretix.chat.persistence.model.DbChatMessageReaction
import de.braretix.chat.persistence.model.DbChatMessageReaction.Companion.toChatMessageReaction
import de.braretix.chat.persistence.model.DbReactionId
import de.braretix.chat.persistence.model.DbRemovedMessageReactionForSync
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import de.braretix.chat.util.TransactionUtils

import java.sql.Timestamp
import java.time.Clock
import java.time.Instant
import java.util.LinkedHashSet
import java.util.Optional
import java.util.stream.Stream

import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.jpa.domain.Specification
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Propagation
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.event.TransactionalEventListener
import org.springframework.web.multipart.MultipartFile

@Service
class ChatMessageService(
    private val chatService: ChatService,
    private val driveService: DriveService,
    private val chatMessageRepository: ChatMessageRepository,
    private val chatMessageReactionRepository: ChatMessageReactionRepository,
    private val removedMessageReactionForSyncRepository: RemovedMessageReactionForSyncRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    /**
     * Stores a new user message with its mentions and uploads the attachments to drive (into the
     * chat's item). A message id that is already stored fails with ChatMessageAlreadyExistsException
     * when failIfExists is set; otherwise the stored message is returned if it is the same author's
     * message in the same chat (a resent message).
     */
    @Transactional
    fun create(userMessage: UserMessage, attachments: List<MultipartFile>, failIfExists: Boolean): ChatMessage {
        val existing = chatMessageRepository.findById(userMessage.id.value).orElse(null)
        if (existing != null) {
            if (failIfExists || existing.chatId != userMessage.chatId.value || existing.author != userMessage.author.toCanonicalId()) {
                throw ChatMessageAlreadyExistsException(userMessage.id, "A chat message with id ${userMessage.id} already exists.")
            }
            return existing.toChatMessage()
        }
        validateCitation(userMessage)
        val chat = chatService.getById(userMessage.chatId)

        val savedMessage = if (attachments.isEmpty()) {
            save(userMessage) { emptyList() }
        } else {
            // The callback runs before drive persists the uploads, so a failing save leaves them in
            // drive's temporary area.
            driveService.uploadFiles(attachments, chat.id.toAssetPermissionId(), userMessage.author) { driveAttachments ->
                save(userMessage) { dbChatMessage -> driveAttachments.map { it.toDbAttachment(userMessage, dbChatMessage) } }
            }
        }
        chatService.updateOnNewMessage(savedMessage)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageCreatedEvent(this, savedMessage))
        }
        return savedMessage
    }

    @Transactional(readOnly = true)
    fun findById(id: ChatMessageId): Optional<ChatMessage> {
        return chatMessageRepository.findById(id.value).map { it.toChatMessage() }
    }

    @Transactional(readOnly = true)
    fun getById(id: ChatMessageId): ChatMessage {
        return findById(id).orElseThrow {
            NotFoundException("Chat message with id $id does not exist.")
        }
    }

    @Transactional(readOnly = true)
    fun findByIds(ids: Set<ChatMessageId>): Map<ChatMessageId, ChatMessage> {
        return ids
            .asSequence()
            .map { it.value }
            .chunked(MAX_IN_CLAUSE_PARAMS)
            .flatMap { chatMessageRepository.findAllById(it) }
            .map { it.toChatMessage() }
            .toList()
            .associateBy { it.id }
    }

    /**
     * Only the author may delete a message. The row stays as a DeletedMessage (text, attachments,
     * mentions, citation and reactions are removed), a pin on it is removed and the chat is synced.
     */
    @Transactional
    fun delete(id: ChatMessageId, deletedBy: ProfileId) {
        val message = getById(id)
        if (message.author != deletedBy) {
            throw NotAllowedException("Only the author may delete the chat message $id.")
        }
        if (message is DeletedMessage) {
            return
        }
        if (message !is UserMessage) {
            throw ValidationException("Only user messages can be deleted.")
        }
        chatMessageReactionRepository.deleteByMessageIds(listOf(id.value))
        val deletedMessage = save(DeletedMessage(message.id, message.chatId, message.author, message.createdAt, clock.instant())) { emptyList() }
        chatService.removePinForDeletedMessage(message.chatId, id)
        val chat = chatService.updateOnNewMessage(deletedMessage)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageDeletedEvent(this, chat, id))
        }
    }

    /**
     * The newest (OLDER) or the oldest (NEWER) messages of the chat; OLDER pages are sorted newest
     * first, NEWER pages oldest first.
     */
    @Transactional(readOnly = true)
    fun getMessages(chatId: ChatId, pageSize: Int, loadDirection: LoadDirection): Page<ChatMessage> {
        return findMessages(ChatMessageSpecifications.withChatId(chatId.value), pageSize, loadDirection)
    }

    /**
     * Messages created before (OLDER) or after (NEWER) the offset; the message at the offset itself is
     * included only with includingOffsetItem.
     */
    @Transactional(readOnly = true)
    fun getMessagesStartingAtTimestamp(
        chatId: ChatId,
        pageSize: Int,
        loadDirection: LoadDirection,
        offset: Instant,
        includingOffsetItem: Boolean,
    ): Page<ChatMessage> {
        val offsetSpecification = when (loadDirection) {
            LoadDirection.OLDER -> if (includingOffsetItem) {
                ChatMessageSpecifications.createdBeforeOrAt(offset)
            } else {
                ChatMessageSpecifications.createdBefore(offset)
            }
            LoadDirection.NEWER -> if (includingOffsetItem) {
                ChatMessageSpecifications.createdAfterOrAt(offset)
            } else {
                ChatMessageSpecifications.createdAfter(offset)
            }
        }
        return findMessages(ChatMessageSpecifications.withChatId(chatId.value).and(offsetSpecification), pageSize, loadDirection)
    }

    /**
     * The newest messages of the given chats, newest first, optionally only those updated after
     * updatedSince.
     */
    @Transactional(readOnly = true)
    fun getRecentMessages(chatIds: Collection<ChatId>, updatedSince: Instant?, limit: Int): Page<ChatMessage> {
        if (chatIds.isEmpty()) {
            return Page.empty()
        }
        val specification = ChatMessageSpecifications.withChatIdIn(chatIds.map { it.value })
            .andIfPresent(ChatMessageSpecifications.updatedAfter(updatedSince))
        return findMessages(specification, limit, LoadDirection.OLDER)
    }

    @Transactional(readOnly = true)
    fun getReactions(messageIds: Set<ChatMessageId>): Map<ChatMessageId, List<ChatMessageReaction>> {
        return chatMessageReactionRepository.findByMessageIds(messageIds.map { it.value })
            .entries
            .associate { (messageId, reactions) -> ChatMessageId(messageId) to reactions.map { it.toChatMessageReaction() } }
    }

    @Transactional(readOnly = true)
    fun getUpdatedReactions(participantIds: Set<ParticipantId>, since: Instant): List<ChatMessageReaction> {
        return chatMessageReactionRepository.findByUpdatedAtGreaterThanAndParticipantIds(
            participantIds.map { it.toCanonicalId() },
            since,
        ).distinct().map { it.toChatMessageReaction() }
    }

    @Transactional(readOnly = true)
    fun getDeletedReactionIds(participantIds: Set<ParticipantId>, since: Instant): Set<ReactionId> {
        return removedMessageReactionForSyncRepository.findByUpdatedAtGreaterThanAndParticipantIds(
            participantIds.map { it.toCanonicalId() },
            since,
        ).mapTo(LinkedHashSet()) { it.toReactionId() }
    }

    /**
     * Profiles updated since the given time that wrote or reacted to a message in one of the
     * participants' chats.
     */
    @Transactional(readOnly = true)
    fun findUpdatedAuthorsAndReactors(participantIds: Set<ParticipantId>, since: Instant): Set<ProfileId> {
        val canonicalIds = participantIds.map { it.toCanonicalId() }
        return (chatMessageRepository.findUpdatedAuthorsByParticipantIds(canonicalIds, since) +
            chatMessageRepository.findUpdatedReactorsByParticipantIds(canonicalIds, since))
            .mapTo(LinkedHashSet()) { ProfileId.fromCanonicalId(it) }
    }

    /**
     * Only the author may edit a user message. Text and mentions are replaced; attachments and
     * citation stay. How long after creating it a message may be edited is a client setting
     * (AppPermissionsDto, MobileSetting EDIT_CHAT_MESSAGE_MAX_SECONDS), not checked here.
     */
    @Transactional
    fun edit(chatMessage: ChatMessage, newMessageText: String, personMentions: List<PersonMention>, editorId: ProfileId): ChatMessage {
        if (chatMessage !is UserMessage) {
            throw ValidationException("Only user messages can be edited.")
        }
        if (chatMessage.author != editorId) {
            throw NotAllowedException("Only the author may edit the chat message ${chatMessage.id}.")
        }
        val now = clock.instant()
        val editedMessage = chatMessage.copy(message = newMessageText, personMentions = personMentions, updatedAt = now, editedAt = now)
        val savedMessage = save(editedMessage) { dbChatMessage -> editedMessage.attachments.map { it.toDbAttachment(editedMessage, dbChatMessage) } }
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(UserMessageUpdatedEvent(this, savedMessage as UserMessage, savedMessage.chatId))
        }
        return savedMessage
    }

    /**
     * Only user messages can be forwarded.
     */
    fun validateForForwarding(chatMessage: ChatMessage): UserMessage {
        return chatMessage as? UserMessage
            ?: throw ValidationException("Only user messages can be forwarded.")
    }

    /**
     * Stores a copy of the message in the target chat with the forwarder as author; the attachments
     * are copied in drive into the target chat's item, a citation is not carried over.
     */
    @Transactional
    fun forward(messageToForward: ChatMessage, targetChatId: ChatId, forwardedById: ProfileId): ChatMessage {
        val userMessage = validateForForwarding(messageToForward)
        val targetChat = chatService.getById(targetChatId)
        val now = clock.instant()
        val forwardedMessage = UserMessage(
            ChatMessageId.generate(),
            targetChat.id,
            userMessage.message,
            emptyList(),
            userMessage.personMentions.map { it.copy(createdAt = now, updatedAt = now) },
            null,
            forwardedById,
            now,
            now,
            forwarded = true,
        )
        val savedMessage = if (userMessage.attachments.isEmpty()) {
            save(forwardedMessage) { emptyList() }
        } else {
            driveService.copyAttachments(userMessage.attachments, targetChat.id.toAssetPermissionId(), forwardedById) { copiedAttachments ->
                val attachments = copiedAttachments.map {
                    it.copy(chatMessageId = forwardedMessage.id, authorId = forwardedById, createdAt = now, updatedAt = now)
                }
                save(forwardedMessage) { dbChatMessage -> attachments.map { it.toDbAttachment(forwardedMessage, dbChatMessage) } }
            }
        }
        chatService.updateOnNewMessage(savedMessage)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageCreatedEvent(this, savedMessage))
        }
        return savedMessage
    }

    /**
     * One reaction per profile and message: a new reaction replaces the profile's earlier one. The
     * reaction string is checked by the caller (ChatMessageApplicationService.ALLOWED_REACTIONS).
     */
    @Transactional
    fun react(chatMessageId: ChatMessageId, chatId: ChatId, profileId: ProfileId, reaction: String) {
        val message = getUserMessageInChat(chatMessageId, chatId)
        val reactionId = DbReactionId(chatMessageId, profileId)
        val existingReaction = chatMessageReactionRepository.findById(reactionId).orElse(null)
        if (existingReaction != null) {
            existingReaction.reaction = reaction
            chatMessageReactionRepository.save(existingReaction)
        } else {
            chatMessageReactionRepository.save(DbChatMessageReaction(chatMessageId.value, profileId.toCanonicalId(), reaction))
        }
        // a reaction removed earlier is no longer reported as removed
        removedMessageReactionForSyncRepository.deleteById(reactionId)
        touch(message)
    }

    /**
     * Removing a missing reaction does nothing; a removed one is recorded for the mobile sync.
     */
    @Transactional
    fun deleteReaction(chatMessageId: ChatMessageId, chatId: ChatId, profileId: ProfileId) {
        val message = getUserMessageInChat(chatMessageId, chatId)
        val reactionId = DbReactionId(chatMessageId, profileId)
        if (!chatMessageReactionRepository.existsById(reactionId)) {
            return
        }
        chatMessageReactionRepository.deleteById(reactionId)
        removedMessageReactionForSyncRepository.save(
            DbRemovedMessageReactionForSync(messageId = chatMessageId.value, profileId = profileId.toCanonicalId())
        )
        touch(message)
    }

    /**
     * A new group chat starts with a ChatCreated message by its creator (one-on-one chats have no
     * title and no such message).
     */
    @EventListener
    @Transactional
    fun onChatCreated(event: ChatCreatedEvent) {
        val chat = event.chat as? MultiUserChat ?: return
        createSystemMessage(chat.id, ChatMessagePayload.ChatCreated(chat.title), event.creator)
    }

    /**
     * A renamed group chat, or one with a new or removed icon, gets a message by the updater.
     */
    @EventListener
    @Transactional
    fun onChatUpdated(event: ChatUpdatedEvent) {
        val oldChat = event.oldChat as? MultiUserChat ?: return
        val newChat = event.newChat as? MultiUserChat ?: return
        if (oldChat.title != newChat.title) {
            createSystemMessage(event.chatId, ChatMessagePayload.ChatTitleChanged(oldChat.title, newChat.title), event.updater)
        }
        if (oldChat.iconId != newChat.iconId) {
            createSystemMessage(event.chatId, ChatMessagePayload.ChatIconChanged, event.updater)
        }
    }

    /**
     * Added and removed participants are told in the chat when the change asks for a system
     * message and a profile made it. Profiles removed as participants that still take part
     * through a user group are named in the RemovedFromChat message.
     */
    @EventListener
    @Transactional
    fun onChatParticipantsChanged(event: ChatParticipantsChangedEvent) {
        val updater = event.updater
        if (!event.withSystemMessage || updater == null) {
            return
        }
        if (event.participantsAdded.isNotEmpty()) {
            createSystemMessage(event.chatId, ChatMessagePayload.AddedToChat(event.participantsAdded), updater)
        }
        if (event.participantsRemoved.isNotEmpty()) {
            val stayingInUserGroups = event.participantsRemoved.filterIsInstance<ProfileId>().toSet() - event.effectiveProfileIdsRemoved
            createSystemMessage(event.chatId, ChatMessagePayload.RemovedFromChat(event.participantsRemoved, stayingInUserGroups), updater)
        }
    }

    /**
     * Runs once the pin is committed, in a transaction of its own.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    fun onMessagePinned(event: MessagePinnedEvent) {
        createSystemMessage(event.chatId, ChatMessagePayload.MessagePinned(event.pinnedMessageId), event.pinnedBy)
    }

    /**
     * The stream reads from the database lazily, so it must be consumed and closed while the
     * surrounding transaction is open.
     */
    @Transactional(readOnly = true)
    fun streamAllUserMessageIds(): Stream<Pair<ChatId, ChatMessageId>> {
        return chatMessageRepository.streamAllUserMessageIds()
            .map { (chatId, messageId) -> ChatId(chatId) to ChatMessageId(messageId) }
    }

    /**
     * Stores a system message and hands it on like a new user message, without moving the chat's
     * last message.
     */
    private fun createSystemMessage(chatId: ChatId, payload: ChatMessagePayload, author: ProfileId) {
        val now = clock.instant()
        val savedMessage = save(SystemMessage(ChatMessageId.generate(), chatId, payload, author, now, now)) { emptyList() }
        chatService.updateOnNewMessage(savedMessage)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageCreatedEvent(this, savedMessage))
        }
    }

    private fun getUserMessageInChat(chatMessageId: ChatMessageId, chatId: ChatId): UserMessage {
        val message = getById(chatMessageId)
        if (message.chatId != chatId) {
            throw NotFoundException("Chat message with id $chatMessageId does not exist in chat $chatId.")
        }
        return message as? UserMessage ?: throw ValidationException("Only user messages can get reactions.")
    }

    /**
     * Moves the message's updatedAt, so an incremental sync delivers it again, and tells the
     * clients about the changed reactions.
     */
    private fun touch(message: UserMessage) {
        val now = clock.instant()
        chatMessageRepository.updateUpdatedAt(message.id.value, Timestamp.from(now))
        val updatedMessage = message.copy(updatedAt = now)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(UserMessageUpdatedEvent(this, updatedMessage, updatedMessage.chatId))
        }
    }

    private fun validateCitation(userMessage: UserMessage) {
        val citedMessageId = userMessage.citedMessageId ?: return
        val citedMessage = chatMessageRepository.findById(citedMessageId.value).orElseThrow {
            CitationDoesNotExistException("The cited message $citedMessageId does not exist.")
        }
        if (citedMessage.chatId != userMessage.chatId.value) {
            throw CrossChatCitationException("The cited message $citedMessageId belongs to another chat.")
        }
        if (citedMessage.messageType != DbChatMessage.Companion.ChatMessageType.USER_MESSAGE) {
            throw CitationOfNonUserMessageException("The cited message $citedMessageId is no user message.")
        }
    }

    private fun findMessages(
        specification: Specification<DbChatMessage>,
        pageSize: Int,
        loadDirection: LoadDirection,
    ): Page<ChatMessage> {
        val direction = when (loadDirection) {
            LoadDirection.OLDER -> Sort.Direction.DESC
            LoadDirection.NEWER -> Sort.Direction.ASC
        }
        val pageable = PageRequest.of(0, pageSize, Sort.by(direction, "createdAt", "id"))
        return chatMessageRepository.findAll(specification, pageable).map { it.toChatMessage() }
    }

    /**
     * Saves the message with its mentions and the attachments built for the saved row, flushing so
     * the audit timestamps are set on the returned message.
     */
    private fun save(
        chatMessage: ChatMessage,
        attachments: (DbChatMessage) -> List<DbChatMessageAttachment>,
    ): ChatMessage {
        val dbChatMessage = chatMessage.toDbChatMessage()
        dbChatMessage.attachments = attachments(dbChatMessage)
        if (chatMessage is UserMessage) {
            dbChatMessage.personMentions = chatMessage.personMentions.map { mention ->
                mention.toDbPersonMention(chatMessage).apply {
                    this.chatMessage = dbChatMessage
                    createdAt = mention.createdAt
                    updatedAt = mention.updatedAt
                }
            }
        }
        return chatMessageRepository.saveAndFlush(dbChatMessage).toChatMessage()
    }

    companion object {
        /**
         * Image types drive renders thumbnails for.
         */
        val IMAGE_FORMATS: Collection<String> = listOf("image/jpeg", "image/png", "image/gif", "image/bmp", "image/webp")

        val ChatMessageAttachment.hasThumbnail: Boolean
            get() = mimeType in IMAGE_FORMATS

        private fun DriveAttachment.toDbAttachment(chatMessage: ChatMessage, dbChatMessage: DbChatMessage): DbChatMessageAttachment =
            toDbChatMessageAttachment(chatMessage).apply { this.chatMessage = dbChatMessage }

        private fun ChatMessageAttachment.toDbAttachment(chatMessage: ChatMessage, dbChatMessage: DbChatMessage): DbChatMessageAttachment {
            val attachment = this
            return toDbChatMessageAttachment(chatMessage).apply {
                this.chatMessage = dbChatMessage
                createdAt = attachment.createdAt
                updatedAt = attachment.updatedAt
            }
        }
    }
}

/**
 * A null other leaves this unchanged; a null result from and also falls back to this.
 */
private infix fun <T : Any> Specification<T>.andIfPresent(other: Specification<T>?): Specification<T> = if (other != null) and(other) ?: this else this
