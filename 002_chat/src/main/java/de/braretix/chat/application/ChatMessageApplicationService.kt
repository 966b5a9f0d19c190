/*
 * Coordinates chat message use cases by checking access through AuthorizationContext, delegating
 * storage and lookup to ChatMessageService, and turning business messages into DTOs with author
 * profiles, localized text, citations and reactions. Listing paths (getMessages, refreshMessages)
 * batch their lookups through localizeMessages. Single-message paths such as edit, react and
 * deleteReaction finish by calling getChatMessage, so their result reflects what was just stored.
 * Forwarding first turns profile targets into one-on-one chats, then checks write access on the
 * combined target set. Profile lookups go through findProfileDtos and getOrNotFound, which raises
 * NotFoundException when a needed author profile is absent.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ChatMessageDto.Companion.toChatMessageDto
import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.ChatMessageReactionDto
import de.braretix.chat.application.model.ChatMessageReactionDto.Companion.toChatMessageReactionDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.application.model.SaveChatMessageDto.Companion.toUserMessage
import de.braretix.chat.application.model.SavePersonMentionDto
import de.braretix.chat.application.model.SavePersonMentionDto.Companion.toPersonMention
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.LoadDirection
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Clock
import java.time.Instant
import org.springframework.data.domain.Page
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile

/**
 * Stateless besides its injected collaborators; the Clock is handed to the DTO conversions that
 * build mentions and user messages.
 */
@Service
class ChatMessageApplicationService(
    private val chatMessageService: ChatMessageService,
    private val oneOnOneChatResolver: OneOnOneChatResolver,
    private val chatLocalizationService: ChatLocalizationService,
    private val profileService: ProfileService,
    private val clock: Clock,
) {

    /**
     * Creates a new message
     */
    @Throws(ValidationException::class, NotAllowedException::class, NotFoundException::class)
    fun createChatMessage(
        chatId: ChatId,
        saveChatMessageDto: SaveChatMessageDto,
        attachments: List<MultipartFile>,
        savePersonMentionDtos: List<SavePersonMentionDto>,
        authContext: AuthorizationContext
    ): ChatMessageDto {
        // The write check runs before anything is converted or stored, so a refused caller creates
        // no message.
        authContext.checkWriteChat(chatId)

        // Mentions are converted before the message is built because toUserMessage takes them as
        // an argument.
        val mentions = savePersonMentionDtos.map { it.toPersonMention(clock) }

        // The returned stored message, not the incoming DTO, supplies the author id and the
        // content that is localized below.
        val chatMessage = chatMessageService.create(
            saveChatMessageDto.toUserMessage(
                chatId,
                authContext.profileId,
                clock,
                mentions,
            ),
            attachments,
            true,
        )
        val citedMessageId = saveChatMessageDto.citedMessageId
        // The citation is read with includeCitation = false, so a cited message never carries its
        // own citation and nesting stops at one level.
        val citation = if (citedMessageId != null) {
            // The citation is read with the same chat and access check; a citation of another
            // chat's message was already refused by chatMessageService.create, before storing.
            getChatMessage(
                chatId = chatId,
                chatMessageId = citedMessageId,
                authContext = authContext,
                includeCitation = false,
            )
        } else {
            null
        }
        return chatMessage.toChatMessageDto(
            author = profileService.getById(chatMessage.author).toProfileDto(),
            localizedMessage = chatLocalizationService.localizeMessage(message = chatMessage, authContext = authContext),
            citedMessage = citation,
        )
    }

    /**
     * Deletes an existing message.
     */
    fun deleteChatMessage(
        chatMessageId: ChatMessageId,
        authContext: AuthorizationContext,
    ) {
        // The chat is taken from the stored message, so the read check applies to the chat the
        // message really belongs to; the delete call then gets the caller's profile id.
        val chatMessage = chatMessageService.getById(chatMessageId)
        authContext.checkReadChat(chatMessage.chatId)
        chatMessageService.delete(chatMessageId, authContext.profileId)
    }

    /**
     * Gets messages
     *
     * @param offsetMessageId the id of the message where the load has to be started with
     * @param limit the maximum number of messages to retrieve
     * @param loadDirection if cursor is specified: whether more older (default) or more newer messages should be loaded
     */
    fun getMessages(
        chatId: ChatId,
        offsetTimestamp: Instant? = null,
        offsetMessageId: ChatMessageId? = null,
        limit: Int,
        loadDirection: LoadDirection = LoadDirection.OLDER,
        includeOffsetMessage: Boolean,
        authContext: AuthorizationContext,
    ): Page<ChatMessageDto> {
        // Access is checked on the requested chat before the offset message is looked up.
        authContext.checkReadChat(chatId)
        val offsetMessage = offsetMessageId?.let {
            chatMessageService.getById(it)
        }

        // An offset message from another chat is reported as not found rather than used, so its
        // timestamp cannot steer paging in this chat.
        if (offsetMessage != null && offsetMessage.chatId != chatId) {
            throw NotFoundException("Message $offsetMessageId is not found in chat $chatId")
        }

        // When both an offset message id and a timestamp are given, the message's createdAt wins;
        // with neither, the unanchored getMessages below is used.
        val offset = offsetMessage?.createdAt ?: offsetTimestamp
        val messages = if (offset != null) {
            chatMessageService.getMessagesStartingAtTimestamp(
                chatId = chatId,
                pageSize = limit,
                loadDirection = loadDirection,
                offset = offset,
                includingOffsetItem = includeOffsetMessage,
            )
        } else {
            chatMessageService.getMessages(
                chatId = chatId,
                pageSize = limit,
                loadDirection = loadDirection,
            )
        }
        // localizeMessages returns a map keyed by id; every id in the page content is a key, so
        // getValue below finds each entry.
        val localized = localizeMessages(messages.content, authContext)
        // Page.map keeps the page's paging metadata and order while swapping each message for its
        // DTO.
        return messages.map { localized.getValue(it.id) }
    }

    fun refreshMessages(
        chatId: ChatId,
        messageIds: Set<ChatMessageId>,
        authContext: AuthorizationContext,
    ): List<ChatMessageDto> {
        authContext.checkReadChat(chatId)
        // Ids that findByIds does not return and messages of other chats are dropped silently
        // instead of raising an error.
        val messages = chatMessageService.findByIds(messageIds).values.filter { it.chatId == chatId }
        return localizeMessages(messages, authContext).values.toList()
    }

    /**
     * Builds DTOs for many messages with one cited-message lookup, one reaction lookup and one
     * profile lookup, instead of one round per message.
     */
    private fun localizeMessages(
        messages: Collection<ChatMessage>,
        authContext: AuthorizationContext,
    ): Map<ChatMessageId, ChatMessageDto> {
        // Only UserMessage carries a citation; the LinkedHashSet removes duplicates when several
        // messages cite the same one.
        val citedMessageIds = messages.mapNotNullTo(LinkedHashSet()) {
            if (it is UserMessage) {
                it.citedMessageId
            } else {
                null
            }
        }
        // Cited messages that no longer exist are simply absent from this map, which later leaves
        // citedMessage null for the citing message.
        val citedMessages = chatMessageService.findByIds(citedMessageIds)
        val reactions = chatMessageService.getReactions(messages.mapTo(LinkedHashSet()) { it.id })
        // Profiles are needed for message authors, citation authors and every reaction author, all
        // fetched in one call.
        val profileIds = (messages + citedMessages.values).mapNotNullTo(LinkedHashSet()) { it.author } +
            reactions.values.flatMapTo(LinkedHashSet()) { reaction -> reaction.map { it.authorId } }
        val profiles = findProfileDtos(profileIds)

        // associate keeps the last entry for a repeated id, so duplicate messages in the input
        // yield one DTO.
        return messages.associate { message ->
            val citedMessageDto = (message as? UserMessage)
                ?.citedMessageId
                ?.let(citedMessages::get)
                ?.let { citation ->
                    citation.toChatMessageDto(
                        author = profiles.getOrNotFound(citation.author),
                        localizedMessage = chatLocalizationService.localizeMessage(citation, authContext),
                    )
                }
            // A message without reactions gets an empty list rather than a null.
            val messageReactions = reactions[message.id] ?: emptyList()
            // A missing author profile makes getOrNotFound throw, which fails the whole batch, not
            // just this message.
            val messageDto = message.toChatMessageDto(
                author = profiles.getOrNotFound(message.author),
                localizedMessage = chatLocalizationService.localizeMessage(message, authContext),
                citedMessage = citedMessageDto,
                reactions = messageReactions.toDtos(profiles),
            )
            message.id to messageDto
        }
    }

    /**
     * Gets one message
     *
     * @param chatId the chat the message should belong to
     * @param chatMessageId the id of the message to get
     */
    fun getChatMessage(
        chatId: ChatId,
        chatMessageId: ChatMessageId,
        authContext: AuthorizationContext,
        includeCitation: Boolean = false,
    ): ChatMessageDto {
        // findById yields an Optional; filtering by chat makes a message of another chat end in
        // the same NotFoundException as a missing one.
        authContext.checkReadChat(chatId)
        return chatMessageService.findById(chatMessageId)
            .filter { it.chatId == chatId }
            .map {
                // The recursive call passes includeCitation = false, so recursion is at most one
                // level deep; a cited message that no longer exists makes that call throw and
                // fails this one too, unlike localizeMessages.
                val citedMessage = if (includeCitation && it is UserMessage) {
                    it.citedMessageId?.let { citedMessageId ->
                        getChatMessage(chatId, citedMessageId, authContext, false)
                    }
                } else {
                    null
                }
                // Reactions are looked up for this single id; none gives an empty list.
                val reactions = chatMessageService.getReactions(setOf(it.id))[it.id] ?: emptyList()
                // The profile set covers every reaction author plus the message author, so
                // getOrNotFound can resolve all of them.
                val profiles = findProfileDtos(reactions.mapTo(LinkedHashSet()) { reaction -> reaction.authorId } + it.author)
                it.toChatMessageDto(
                    localizedMessage = chatLocalizationService.localizeMessage(
                        message = it,
                        authContext = authContext,
                    ),
                    author = profiles.getOrNotFound(it.author),
                    citedMessage = citedMessage,
                    reactions = reactions.toDtos(profiles),
                )
            }.orElseThrow {
                NotFoundException("ChatMessage with id $chatMessageId does not exist for chat $chatId")
            }
    }

    /**
     * Edits one message
     *
     * @param chatMessageId the id of the message to edit
     * @param newMessageText the new value for the text
     */
    fun edit(
        chatMessageId: ChatMessageId,
        newMessageText: String,
        newPersonMentions: List<SavePersonMentionDto>,
        authContext: AuthorizationContext,
    ): ChatMessageDto {
        // The stored message is loaded first so its chat can be checked and it can be passed whole
        // to the edit.
        val messageToEdit = chatMessageService.getById(chatMessageId)

        authContext.checkReadChat(messageToEdit.chatId)

        // The new mentions replace the edit's mentions and are converted with the same clock as on
        // creation.
        val mentions = newPersonMentions.map { it.toPersonMention(clock) }

        chatMessageService.edit(
            chatMessage = messageToEdit,
            newMessageText = newMessageText,
            personMentions = mentions,
            editorId = authContext.profileId,
        )
        // The message is read back after the edit, including its citation, so the caller sees the
        // stored state.
        return getChatMessage(
            chatId = messageToEdit.chatId,
            chatMessageId = chatMessageId,
            authContext = authContext,
            includeCitation = true,
        )
    }

    /**
     * Forwards an existing message.
     */
    @Transactional
    fun forward(
        sourceChatId: ChatId,
        chatMessageId: ChatMessageId,
        chatIds: Set<ChatId>,
        profileIds: Set<ProfileId>,
        authContext: AuthorizationContext,
    ): List<ChatMessageDto> {
        val messageToForward = chatMessageService.getById(chatMessageId)

        // The source chat given by the caller must match the message's real chat; otherwise a
        // ValidationException is thrown before any access check.
        if (sourceChatId != messageToForward.chatId) {
            throw ValidationException("Trying to forward message from the wrong chat")
        }
        authContext.checkReadChat(messageToForward.chatId)
        // With neither chats nor profiles there would be nothing to forward to.
        if (chatIds.isEmpty() && profileIds.isEmpty()) {
            throw ValidationException("At least one chat or profile target is required")
        }
        chatMessageService.validateForForwarding(messageToForward)
        // The set removes duplicates: with chatIds {A} and a profile whose one-on-one chat is also
        // A, the message is forwarded to A once. Explicit chats come first, resolved chats after.
        val allChatIds = LinkedHashSet<ChatId>().apply {
            addAll(chatIds)
            addAll(
                profileIds.map {
                    // Resolving a profile may create a one-on-one chat; this happens before the
                    // write check on all targets below.
                    oneOnOneChatResolver.getOrCreateOneOnOneChat(it, authContext).id
                },
            )
        }
        // Write access is required on every target, including the resolved one-on-one chats,
        // before any copy is made.
        authContext.checkWriteChats(allChatIds)

        // The forwarding user is the author of every copy, so the profile is fetched once and
        // reused for each DTO.
        val author = profileService.getById(authContext.profileId).toProfileDto()

        // One forwarded message is created per target chat, and the result list follows the set's
        // insertion order.
        return allChatIds.map { chatId ->
            val forwardedMessage = chatMessageService.forward(
                messageToForward = messageToForward,
                targetChatId = chatId,
                forwardedById = authContext.profileId,
            )
            forwardedMessage.toChatMessageDto(
                author = author,
                localizedMessage = chatLocalizationService.localizeMessage(
                    message = forwardedMessage,
                    authContext = authContext,
                ),
            )
        }
    }

    fun react(
        chatId: ChatId,
        chatMessageId: ChatMessageId,
        reaction: String,
        authContext: AuthorizationContext,
    ): ChatMessageDto {
        // The emoji is checked against the allow-list before access, so an unlisted reaction fails
        // with NotAllowedException whatever the caller's rights.
        if (!ALLOWED_REACTIONS.contains(reaction)) {
            throw NotAllowedException("Cannot react to messages with the given emoji")
        }
        authContext.checkReadChat(chatId)
        // The reaction is recorded under the caller's profile id, and the chat id is passed along
        // with the message id.
        chatMessageService.react(chatMessageId, chatId, authContext.profileId, reaction)
        // The message is read back so the returned reactions include the new one.
        return getChatMessage(
            chatId = chatId,
            chatMessageId = chatMessageId,
            authContext = authContext,
            includeCitation = true,
        )
    }

    fun deleteReaction(
        chatId: ChatId,
        chatMessageId: ChatMessageId,
        authContext: AuthorizationContext,
    ): ChatMessageDto {
        authContext.checkReadChat(chatId)
        // Only the caller's reaction is targeted, since the caller's profile id is passed.
        chatMessageService.deleteReaction(chatMessageId, chatId, authContext.profileId)
        return getChatMessage(
            chatId = chatId,
            chatMessageId = chatMessageId,
            authContext = authContext,
            includeCitation = true,
        )
    }

    /**
     * Ids with no stored profile are simply absent from the result; getOrNotFound turns that
     * absence into an error at use.
     */
    private fun findProfileDtos(profileIds: Set<ProfileId>): Map<ProfileId, ProfileDto> {
        return profileService.findByIds(profileIds).mapValues { it.value.toProfileDto() }
    }

    /**
     * Turns a missing map entry into NotFoundException instead of returning null.
     */
    private fun Map<ProfileId, ProfileDto>.getOrNotFound(profileId: ProfileId): ProfileDto {
        return get(profileId) ?: throw NotFoundException("User with id $profileId does not exist.")
    }

    private fun List<ChatMessageReaction>.toDtos(
        profiles: Map<ProfileId, ProfileDto>,
    ): List<ChatMessageReactionDto> {
        // Each reaction author must be present in profiles, else the whole conversion throws.
        return map { reaction ->
            reaction.toChatMessageReactionDto(
                author = profiles.getOrNotFound(reaction.authorId),
            )
        }
    }

    companion object {
        /**
         * Matching is exact string equality, so any other character sequence is refused even if it
         * looks the same on screen.
         */
        val ALLOWED_REACTIONS: Set<String> = setOf("👍", "🎉", "😂", "🤩", "😢", "😯", "❤️", "🙏")
    }
}
