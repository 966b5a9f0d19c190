/*
 * Exposes the chat HTTP API under /api/chats and forwards nearly every request to one of three
 * application services: chats, participants or messages. Each handler also receives the caller's
 * AuthorizationContext and passes it on unchanged. The controller itself does only a little work:
 * it caps page sizes and message limits at MAX_PAGE_SIZE, converts the epoch-millisecond offset to
 * an Instant, replaces absent optional lists with empty ones, and rejects oversized uploads before
 * the service is called. The nested data classes define the JSON bodies for editing, forwarding
 * and refreshing messages.
 */
package de.braretix.chat.controller

import de.braretix.chat.application.ChatApplicationService
import de.braretix.chat.application.ChatMessageApplicationService
import de.braretix.chat.application.ChatParticipantApplicationService
import de.braretix.chat.application.model.AppPermissionsDto
import de.braretix.chat.application.model.ChatDto
import de.braretix.chat.application.model.ChatMessageAttachmentDto
import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.ParticipantDto
import de.braretix.chat.application.model.PinnedMessageDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.application.model.SavePersonMentionDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.LoadDirection
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.config.DriveFileUploadConfigProperties
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import jakarta.validation.Valid
import jakarta.validation.constraints.Size
import org.springframework.data.domain.Page
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RequestPart
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MaxUploadSizeExceededException
import org.springframework.web.multipart.MultipartFile
import java.time.Instant

@RestController
@RequestMapping("/api/chats")
class ChatController(
    private val chatApplicationService: ChatApplicationService,
    private val chatParticipantApplicationService: ChatParticipantApplicationService,
    private val chatMessageApplicationService: ChatMessageApplicationService,
    private val driveFileUploadConfigProperties: DriveFileUploadConfigProperties
) {
    companion object {
        const val MAX_MESSAGE_LENGTH = 10_000
        const val MAX_TITLE_LENGTH = 250
        /**
         * Used as an upper bound for client-supplied page sizes and limits, and as the maximum
         * number of IDs in MessageRefresh.
         */
        private const val MAX_PAGE_SIZE = 100
    }

    /**
     * pageSize is only capped from above, so a request for 500 becomes 100; page and small page
     * sizes are passed through as given.
     */
    @GetMapping("/")
    fun getRecentChats(
        @RequestParam("page", required = false, defaultValue = "0") page: Int,
        @RequestParam("pageSize", required = false, defaultValue = "30") pageSize: Int,
        authContext: AuthorizationContext
    ): Page<ChatDto> =
        chatApplicationService.getRecentChats(page, pageSize.coerceAtMost(MAX_PAGE_SIZE), authContext)

    @GetMapping("/unreadMessageCount")
    fun getUnreadMessageCount(
        authContext: AuthorizationContext
    ): Int = chatApplicationService.getUnreadMessageCount(authContext)

    @GetMapping("/appPermissions")
    fun getAppPermissions(
        authContext: AuthorizationContext
    ): AppPermissionsDto =
        chatApplicationService.getAppPermissions(authContext)

    /**
     * Reads a single chat by its ID; any access check is left to the service through authContext.
     */
    @GetMapping("/{chatId}")
    fun getChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ): ChatDto =
        chatApplicationService.getChat(chatId, authContext)

    /**
     * The client chooses the chat ID in the path. The body is a multipart request with a validated
     * "chat" part and an optional "icon" file. The return type is nullable because it mirrors what
     * the service returns.
     */
    @PostMapping("/{chatId}")
    @Throws(ValidationException::class)
    fun createChat(
        @PathVariable("chatId") chatId: ChatId,
        @RequestPart("chat") @Valid createChatDto: CreateChatDto,
        @RequestParam("icon", required = false) icon: MultipartFile?,
        authContext: AuthorizationContext
    ): ChatDto? {
        // listOfNotNull yields an empty list when no icon is sent, so the size check is then a
        // no-op.
        checkFileSize(listOfNotNull(icon))
        return chatApplicationService.createChat(chatId, createChatDto, icon, authContext)
    }

    /**
     * A GET that may create a chat, because the service is asked to get or create the one-on-one
     * chat with the given profile.
     */
    @GetMapping("/oneOnOne/{profileId}")
    @Throws(ValidationException::class)
    fun getOrCreateOneOnOneChat(
        @PathVariable("profileId") profileId: ProfileId,
        authContext: AuthorizationContext
    ): ChatDto =
        chatApplicationService.getOrCreateOneOnOneChat(profileId, authContext)

    /**
     * Deleting the whole chat is handled by the chat service, while leaving (below) only removes
     * the caller through the participant service.
     */
    @DeleteMapping("/{chatId}")
    @Throws(ValidationException::class)
    fun deleteChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ) {
        chatApplicationService.deleteChat(chatId, authContext)
    }

    @DeleteMapping("/{chatId}/leave")
    @Throws(ValidationException::class)
    fun leaveChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ) {
        chatParticipantApplicationService.leaveChat(chatId, authContext)
    }

    /**
     * The read timestamp arrives as the JSON request body, and the Instant returned by the service
     * is sent back to the client.
     */
    @PostMapping("/{chatId}/markAsRead")
    fun markChatAsRead(
        @PathVariable("chatId") chatId: ChatId,
        @RequestBody readDate: Instant,
        authContext: AuthorizationContext
    ): Instant = chatApplicationService.markChatAsRead(chatId, authContext, readDate)

    @PostMapping("/{chatId}/markAsUnread")
    fun markChatAsUnread(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ) {
        chatApplicationService.markChatAsUnread(chatId, authContext)
    }

    /**
     * Returns null when the service has no read date for this caller and chat.
     */
    @GetMapping("/{chatId}/readDate")
    fun getReadDate(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ): Instant? = chatApplicationService.getReadDate(chatId, authContext)

    /**
     * Mute and unmute share one service method, and the boolean flag picks the state: true mutes
     * and false unmutes.
     */
    @PostMapping("/{chatId}/settings/mute")
    fun muteChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ) {
        chatApplicationService.muteChat(true, chatId, authContext)
    }

    @PostMapping("/{chatId}/settings/unmute")
    fun unmuteChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ) {
        chatApplicationService.muteChat(false, chatId, authContext)
    }

    /**
     * The new title is a request parameter, not a body, and is annotated with a limit of
     * MAX_TITLE_LENGTH (250) characters.
     */
    @PutMapping("/{chatId}")
    @Throws(ValidationException::class)
    fun updateUserGroupChatTitle(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam("title") @Size(max = MAX_TITLE_LENGTH) title: String,
        authContext: AuthorizationContext
    ): ChatDto = chatApplicationService.updateUserGroupChatTitle(chatId, title, authContext)

    /**
     * Keyset-style paging: the optional offset time is epoch milliseconds, so 1500 becomes
     * Instant.ofEpochMilli(1500), and an absent value stays null. limit is capped, so 250 becomes
     * 100. direction defaults to OLDER, and the offset message itself is excluded unless
     * includeOffsetMessage is true.
     */
    @GetMapping("/{chatId}/messages")
    fun getMessages(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam("offsetMilliSeconds", required = false) offsetMilliSeconds: Long?,
        @RequestParam("offsetMessageId", required = false) offsetMessageId: ChatMessageId?,
        @RequestParam("limit", required = false, defaultValue = "30") limit: Int,
        @RequestParam("direction", required = false, defaultValue = "OLDER") direction: LoadDirection,
        @RequestParam("includeOffsetMessage", required = false, defaultValue = "false") includeOffsetMessage: Boolean,
        authContext: AuthorizationContext
    ): Page<ChatMessageDto> = chatMessageApplicationService.getMessages(
        chatId,
        offsetMilliSeconds?.let { Instant.ofEpochMilli(it) },
        offsetMessageId,
        limit.coerceAtMost(MAX_PAGE_SIZE),
        direction,
        includeOffsetMessage,
        authContext
    )

    /**
     * The IDs arrive as a validated JSON set, so duplicates collapse and more than 100 IDs fail
     * validation.
     */
    @PostMapping("/{chatId}/messages/refresh")
    fun refreshMessages(
        @PathVariable("chatId") chatId: ChatId,
        @RequestBody @Valid request: MessageRefresh,
        authContext: AuthorizationContext
    ): List<ChatMessageDto> = chatMessageApplicationService.refreshMessages(chatId, request.messageIds, authContext)

    /**
     * The trailing true is a fixed flag passed to the service on every single-message read from
     * this endpoint.
     */
    @GetMapping("/{chatId}/messages/{chatMessageId}")
    fun getChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        authContext: AuthorizationContext
    ): ChatMessageDto =
        chatMessageApplicationService.getChatMessage(chatId, chatMessageId, authContext, true)

    /**
     * Only the message ID and auth context reach the service; chatId appears in the path but is
     * not forwarded.
     */
    @DeleteMapping("/{chatId}/messages/{chatMessageId}")
    fun deleteChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        authContext: AuthorizationContext
    ) {
        chatMessageApplicationService.deleteChatMessage(chatMessageId, authContext)
    }

    /**
     * The reaction value is a required request parameter, and the updated message is returned so
     * the client can render the new reactions.
     */
    @PutMapping("/{chatId}/messages/{chatMessageId}/react")
    fun reactToChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        @RequestParam("reaction", required = true) reaction: String,
        authContext: AuthorizationContext
    ): ChatMessageDto {
        return chatMessageApplicationService.react(chatId, chatMessageId, reaction, authContext)
    }

    /**
     * No reaction value is sent; the service gets only the chat, message and caller.
     */
    @DeleteMapping("/{chatId}/messages/{chatMessageId}/react")
    fun deleteReaction(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        authContext: AuthorizationContext
    ): ChatMessageDto {
        return chatMessageApplicationService.deleteReaction(chatId, chatMessageId, authContext)
    }

    /**
     * The body is validated, so newMessageText over MAX_MESSAGE_LENGTH (10,000) characters is
     * rejected. As with delete, chatId is not passed to the service.
     */
    @PutMapping("/{chatId}/messages/{chatMessageId}")
    fun editChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        @Valid @RequestBody chatMessageEdit: ChatMessageEdit,
        authContext: AuthorizationContext
    ): ChatMessageDto =
        chatMessageApplicationService.edit(
            chatMessageId,
            chatMessageEdit.newMessageText,
            chatMessageEdit.newPersonMentions,
            authContext
        )

    /**
     * expiresAt is optional. The response is a list of PinnedMessageDto rather than just the
     * single pinned message.
     */
    @PostMapping("/{chatId}/messages/{chatMessageId}/pin")
    fun pinChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        @RequestParam("expiresAt", required = false) expiresAt: Instant?,
        authContext: AuthorizationContext
    ): List<PinnedMessageDto> {
        return chatApplicationService.pinMessage(chatId, chatMessageId, expiresAt, authContext)
    }

    /**
     * Mirrors pinning and returns the list of PinnedMessageDto from the service after the unpin.
     */
    @DeleteMapping("/{chatId}/messages/{chatMessageId}/pin")
    fun unpinChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        authContext: AuthorizationContext
    ): List<PinnedMessageDto> {
        return chatApplicationService.unpinMessage(chatId, chatMessageId, authContext)
    }

    /**
     * The message can be forwarded to existing chats and to profiles in one request. Both ID sets
     * come from the Recipients body, and the service returns the resulting messages.
     */
    @PostMapping("{sourceChatId}/messages/{chatMessageId}/forward")
    fun forwardChatMessage(
        @PathVariable("sourceChatId") sourceChatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        @RequestBody recipients: Recipients,
        authContext: AuthorizationContext
    ): List<ChatMessageDto> =
        chatMessageApplicationService.forward(
            sourceChatId,
            chatMessageId,
            recipients.chatIds,
            recipients.profileIds,
            authContext
        )

    /**
     * Multipart request: the message ID is chosen by the client, the text is optional and limited
     * to 10,000 characters, and attachments and person mentions are optional parts.
     */
    @PostMapping("/{chatId}/messages")
    fun createChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam("id") id: ChatMessageId,
        @RequestParam("message", required = false) @Size(max = MAX_MESSAGE_LENGTH) message: String?,
        @RequestParam("citedMessageId", required = false) citedMessageId: ChatMessageId?,
        @RequestParam("attachments", required = false) attachments: List<MultipartFile>?,
        @RequestPart("personMentions", required = false) savePersonMentionDtos: List<SavePersonMentionDto>?,
        authContext: AuthorizationContext
    ): ChatMessageDto {
        // The size check runs before the service call, so an oversized attachment aborts the
        // request before anything is saved.
        checkFileSize(attachments ?: emptyList<MultipartFile>())
        // Absent attachments and mentions become empty lists, so the service never receives null
        // for either.
        return chatMessageApplicationService.createChatMessage(
            chatId,
            SaveChatMessageDto(id, message, citedMessageId),
            attachments ?: emptyList(),
            savePersonMentionDtos ?: emptyList(),
            authContext
        )
    }

    @GetMapping("/{chatId}/participants")
    fun getChatParticipants(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ): Set<ParticipantDto> =
        chatParticipantApplicationService.getParticipants(chatId, authContext)

    /**
     * The body maps each participant ID to a PermissionType, and the resulting participant set is
     * returned.
     */
    @PutMapping("/{chatId}/participants")
    fun setChatParticipants(
        @PathVariable("chatId") chatId: ChatId,
        @RequestBody participants: Map<ParticipantId, PermissionType>,
        authContext: AuthorizationContext
    ): Set<ParticipantDto> =
        chatParticipantApplicationService.setParticipants(chatId, participants, authContext)

    /**
     * Restoring is exposed as a GET with no response body; all of the work happens in the chat
     * service.
     */
    @GetMapping("/{chatId}/restore")
    fun restoreChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ) {
        chatApplicationService.restoreChat(chatId, authContext)
    }

    /**
     * Same paging cap as the recent-chats list. attachmentFilter defaults to ALL when omitted.
     */
    @GetMapping("/{chatId}/attachments")
    fun getAttachments(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam("page", required = false, defaultValue = "0") page: Int,
        @RequestParam("pageSize", required = false, defaultValue = "30") pageSize: Int,
        @RequestParam("attachmentFilter", required = false, defaultValue = "ALL") attachmentFilter: AttachmentFilter,
        authContext: AuthorizationContext
    ): Page<ChatMessageAttachmentDto> =
        chatApplicationService.getAttachmentsForChat(
            chatId,
            page,
            pageSize.coerceAtMost(MAX_PAGE_SIZE),
            attachmentFilter,
            authContext
        )

    /**
     * Unlike createChat, the icon is required here, so it is wrapped directly in a one-element
     * list for the size check.
     */
    @PostMapping("/{chatId}/chatIcon")
    fun updateChatIcon(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam("icon", required = true) icon: MultipartFile,
        authContext: AuthorizationContext
    ): ChatDto {
        checkFileSize(listOf(icon))
        return chatApplicationService.updateChatIcon(chatId, icon, authContext)
    }

    @DeleteMapping("/{chatId}/chatIcon")
    fun deleteChatIcon(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ): ChatDto {
        return chatApplicationService.deleteChatIcon(chatId, authContext)
    }

    /**
     * Reads the configured limit in bytes on every call and throws on the first file larger than
     * it. The comparison is strict, so with a limit of 1000 bytes a 1000-byte file passes and a
     * 1001-byte file throws MaxUploadSizeExceededException carrying the limit.
     */
    private fun checkFileSize(files: Iterable<MultipartFile>) {
        val maxSize = driveFileUploadConfigProperties.uploadMaxFileSize.toBytes()
        for (file in files) {
            if (file.size > maxSize) {
                throw MaxUploadSizeExceededException(maxSize)
            }
        }
    }

    data class ChatMessageEdit(
        @field:Size(max = MAX_MESSAGE_LENGTH) val newMessageText: String,
        val newPersonMentions: List<SavePersonMentionDto>
    )

    /**
     * Both sets default to empty, so a forward body may list only chats or only profiles.
     */
    data class Recipients(
        val chatIds: Set<ChatId> = emptySet(),
        val profileIds: Set<ProfileId> = emptySet()
    )

    data class MessageRefresh(
        @field:Size(max = MAX_PAGE_SIZE) val messageIds: Set<ChatMessageId>
    )
}
