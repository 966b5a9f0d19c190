/*
 * Runs chat use cases for a single caller. Most public methods first check the caller's rights on
 * the AuthorizationContext, then hand the change or lookup to a business service, then turn the
 * resulting domain chats into DTOs. Every ChatDto comes from toChatDtos. That method fetches
 * one-on-one partners, permissions, last messages, read data and settings once for a whole batch
 * of chats instead of once per chat. Pinned messages are loaded only for multi-user chats, and
 * their authors are resolved in one profile lookup before they are attached.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.AppPermissionsDto
import de.braretix.chat.application.model.ChatDto
import de.braretix.chat.application.model.ChatMessageAttachmentDto
import de.braretix.chat.application.model.ChatMessageAttachmentDto.Companion.toChatMessageAttachmentDto
import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.ChatMessageDto.Companion.toChatMessageDto
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.CreateChatDto.Companion.toChat
import de.braretix.chat.application.model.MultiUserChatDto.Companion.toMultiUserChatDto
import de.braretix.chat.application.model.OneOnOneChatDto.Companion.toOneOnOneChatDto
import de.braretix.chat.application.model.PinnedMessageDto
import de.braretix.chat.application.model.PinnedMessageDto.Companion.toPinnedMessageDtos
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ChatSettingsService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.PageOffset
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId

import java.time.Clock
import java.time.Instant

import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile

@Service
class ChatApplicationService(
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val oneOnOneChatResolver: OneOnOneChatResolver,
    private val chatMessageService: ChatMessageService,
    private val profileService: ProfileService,
    private val chatReadDateService: ChatReadDateService,
    private val chatSettingsService: ChatSettingsService,
    private val chatLocalizationService: ChatLocalizationService,
    private val authorizationService: AuthorizationService,
    private val clock: Clock,
) {
    /**
     * The permission checked depends on the requested chat type. An icon is used only when the new
     * chat is a MultiUserChat, so an icon sent with a one-on-one request is dropped. After the
     * chat is created, read access is checked again: if the caller may not read it, null is
     * returned even though the chat now exists.
     */
    fun createChat(
        chatId: ChatId,
        createChatDto: CreateChatDto,
        icon: MultipartFile? = null,
        authContext: AuthorizationContext,
    ): ChatDto? {
        when (createChatDto.type) {
            ChatType.ONE_ON_ONE -> authContext.checkCreateOneOnOneChat()
            ChatType.MULTI_USER_CHAT -> authContext.checkCreateGroupChat()
        }
        // The tenant comes from the caller's context, not from the request, and the clock is
        // passed so the chat can be built from it.
        val chat = createChatDto.toChat(chatId, authContext.tenantId, clock)
        val createdChat = if (chat is MultiUserChat && icon != null) {
            chatService.createChatWithIcon(
                chat = chat,
                participants = createChatDto.participants,
                creator = authContext.profileId,
                icon = icon,
            )
        } else {
            chatService.createChat(chat, createChatDto.participants, authContext.profileId)
        }
        // A chat id missing from the mayReadChats result counts as no access. For example, an
        // empty map makes this false and createChat returns null.
        val mayRead = authContext.mayReadChats(setOf(chatId)).getOrDefault(chatId, false)
        return if (mayRead) {
            createdChat.toChatDto(authContext)
        } else {
            null
        }
    }

    /**
     * No check is made here; the resolver gets the full authContext and returns either an existing
     * chat or a new one, which is rendered for the caller.
     */
    fun getOrCreateOneOnOneChat(chatPartnerId: ProfileId, authContext: AuthorizationContext): ChatDto {
        return oneOnOneChatResolver.getOrCreateOneOnOneChat(chatPartnerId, authContext)
            .toChatDto(authContext)
    }

    /**
     * Renaming needs manage permission. The caller's profile id goes to the service along with the
     * title, and the updated chat is re-rendered.
     */
    fun updateUserGroupChatTitle(chatId: ChatId, title: String, authContext: AuthorizationContext): ChatDto {
        authContext.checkManageChat(chatId)
        return chatService.updateUserGroupChatTitle(chatId, title, authContext.profileId)
            .toChatDto(authContext)
    }

    /**
     * The result is the list of pinned messages that the service returns after pinning, not just
     * the message that was pinned. A null expiresAt is passed through to the service unchanged.
     */
    fun pinMessage(
        chatId: ChatId,
        chatMessageId: ChatMessageId,
        expiresAt: Instant?,
        authContext: AuthorizationContext,
    ): List<PinnedMessageDto> {
        authContext.checkWriteChat(chatId)
        val pinnedMessages = chatService.pinMessage(chatId, chatMessageId, expiresAt, authContext.profileId)
        // Author ids are put into a set, so a user who wrote several pinned messages is looked up
        // once, and all authors are resolved in one call.
        val authors = profileService.findByIds(pinnedMessages.map { it.message.author }.toSet())
        return pinnedMessages.toPinnedMessageDtos(authors.mapValues { it.value.toProfileDto() })
    }

    fun unpinMessage(
        chatId: ChatId,
        chatMessageId: ChatMessageId,
        authContext: AuthorizationContext,
    ): List<PinnedMessageDto> {
        authContext.checkWriteChat(chatId)
        // Unlike pinMessage, the service receives no profile id here; only write permission on the
        // chat is required.
        val pinnedMessages = chatService.unpinMessage(chatId, chatMessageId)
        val authors = profileService.findByIds(pinnedMessages.map { it.message.author }.toSet())
        return pinnedMessages.toPinnedMessageDtos(authors.mapValues { it.value.toProfileDto() })
    }

    fun getChat(chatId: ChatId, authContext: AuthorizationContext): ChatDto {
        authContext.checkReadChat(chatId)
        // The chat is looked up by id within the caller's tenant.
        val chat = chatService.getByIdForTenant(chatId, authContext.tenantId)
        // only group chats carry pinned messages
        val pinnedMessageDtos = if (chat is MultiUserChat) {
            val pinnedMessages = chatService.getPinnedMessages(chatId)
            val authors = profileService.findByIds(pinnedMessages.map { it.message.author }.toSet())
            pinnedMessages.toPinnedMessageDtos(authors.mapValues { it.value.toProfileDto() })
        } else {
            emptyList()
        }
        return chat.toChatDto(authContext, pinnedMessageDtos)
    }

    /**
     * No explicit permission check is made; the page is limited to the caller's own profile and
     * tenant.
     */
    fun getRecentChats(page: Int, pageSize: Int, authContext: AuthorizationContext): Page<ChatDto> {
        val chats = chatService.getRecentChats(
            authContext.profileId,
            authContext.tenantId,
            PageOffset(page = page, size = pageSize),
        )
        // Pinned messages for every multi-user chat on the page are fetched in one call, keyed by
        // chat id; one-on-one chats are never included.
        val pinnedMessagesByChatId = chatService.getPinnedMessages(
            chats.content.filterIsInstance<MultiUserChat>().map { it.id }.toSet(),
        )
        // Authors of all pinned messages across the page are resolved in a single lookup and
        // shared by every chat's DTO conversion.
        val authors = profileService.findByIds(
            pinnedMessagesByChatId.values.flatten().map { it.message.author }.toSet(),
        ).mapValues { it.value.toProfileDto() }
        val pinnedMessageDtosByChatId = pinnedMessagesByChatId.mapValues { (_, pinnedMessages) ->
            pinnedMessages.toPinnedMessageDtos(authors)
        }
        // The page's pageable and total count are kept from the service result, and only the
        // content is replaced with DTOs in the same order.
        return PageImpl(
            chats.toChatDtos(authContext, pinnedMessageDtosByChatId),
            chats.pageable,
            chats.totalElements,
        )
    }

    /**
     * The ids of the caller's chats in the tenant are passed to the read-date service, which works
     * out the count.
     */
    fun getUnreadMessageCount(authContext: AuthorizationContext): Int {
        val chatIds = chatService.findIdsOfProfile(authContext.profileId, authContext.tenantId)
        return chatReadDateService.getUnreadMessageCount(chatIds, authContext.profileId)
    }

    /**
     * Both create flags come from the authorization service for this tenant and profile. The edit
     * window is fixed at 300 seconds, which is five minutes, whatever the caller's rights.
     */
    fun getAppPermissions(authContext: AuthorizationContext): AppPermissionsDto {
        return AppPermissionsDto(
            createOneOnOneChat = authorizationService
                .mayProfileCreateOneOnOneChat(authContext.tenantId, authContext.profileId),
            createMultiUserChat = authorizationService
                .mayProfileCreateMultiUserChat(authContext.tenantId, authContext.profileId),
            editChatMessagesForMaximumSeconds = 300L,
        )
    }

    /**
     * Deleting needs manage permission; the caller's profile id is passed to the service with the
     * chat id.
     */
    fun deleteChat(chatId: ChatId, authContext: AuthorizationContext) {
        authContext.checkManageChat(chatId)
        chatService.delete(chatId, authContext.profileId)
    }

    /**
     * Returns the read date from the service's stored result instead of echoing the readDate
     * argument.
     */
    fun markChatAsRead(chatId: ChatId, authContext: AuthorizationContext, readDate: Instant): Instant {
        authContext.checkReadChat(chatId)
        return chatReadDateService.markAsRead(chatId, authContext.profileId, readDate).readDate
    }

    fun markChatAsUnread(chatId: ChatId, authContext: AuthorizationContext) {
        authContext.checkReadChat(chatId)
        chatReadDateService.markAsUnread(chatId, authContext.profileId)
    }

    fun getReadDate(chatId: ChatId, authContext: AuthorizationContext): Instant? {
        authContext.checkReadChat(chatId)
        return chatReadDateService.getReadDate(authContext.profileId, chatId)
    }

    /**
     * Muting is a per-profile setting, so read access is enough.
     */
    fun muteChat(muted: Boolean, chatId: ChatId, authContext: AuthorizationContext) {
        authContext.checkReadChat(chatId)
        chatSettingsService.muteChat(chatId, authContext.profileId, muted)
    }

    fun restoreChat(chatId: ChatId, authContext: AuthorizationContext) {
        // This is a general check, not one made against this chat id.
        authContext.checkRestoreChats()
        chatService.restoreChat(chatId, authContext.profileId)
    }

    /**
     * Needs read access to the chat. Author profiles for the whole page are fetched in one call.
     */
    fun getAttachmentsForChat(
        chatId: ChatId,
        page: Int,
        pageSize: Int,
        attachmentFilter: AttachmentFilter,
        authContext: AuthorizationContext,
    ): Page<ChatMessageAttachmentDto> {
        authContext.checkReadChat(chatId)
        return chatService.findAttachmentsForChat(
            chatId,
            PageOffset(page = page, size = pageSize),
            attachmentFilter,
        )
            .let { attachments ->
                val profiles = profileService.findByIds(attachments.map { it.authorId }.toSet())
                attachments.map {
                    // If an author's profile is not found, the attachment gets a null author
                    // instead of failing. Page.map keeps the paging metadata.
                    it.toChatMessageAttachmentDto(profiles[it.authorId]?.toProfileDto())
                }
            }
    }

    /**
     * Wraps the chat in a one-element list so it goes through the batch path, keys its pinned
     * messages by its id, and takes the single result.
     */
    private fun Chat.toChatDto(
        authContext: AuthorizationContext,
        pinnedMessages: List<PinnedMessageDto> = emptyList(),
    ): ChatDto {
        return listOf(this).toChatDtos(
            authContext,
            mapOf(this.id to pinnedMessages),
        ).first()
    }

    /**
     * Each lookup takes the ids of the whole batch, and the per-chat mapping below only reads from
     * the resulting maps. The output keeps the input order.
     */
    private fun Iterable<Chat>.toChatDtos(
        authContext: AuthorizationContext,
        pinnedMessagesByChatId: Map<ChatId, List<PinnedMessageDto>> = emptyMap(),
    ): List<ChatDto> {
        // Chat partners are resolved only for one-on-one chats, as seen from the caller's profile.
        val oneOnOneChatPartnerByChatId =
            chatParticipantService.getDirectChatPartnersForProfile(
                filterIsInstance<OneOnOneChat>().map { it.id }.toSet(),
                authContext.profileId,
            )
        val multiUserChatIds = filterIsInstance<MultiUserChat>().map { it.id }.toSet()

        // Both permission filters run over the multi-user chat ids only, and their results are
        // combined into one allowed-actions map per chat.
        val chatsWithoutWriter = authorizationService.filterChatIdsWithoutPermission(
            multiUserChatIds,
            PermissionType.WRITER,
        )
        val chatsWithoutManager = authorizationService.filterChatIdsWithoutPermission(
            multiUserChatIds,
            PermissionType.MANAGER,
        )
        val multiUserChatAllowedActionsByChatId = authContext.toMultiUserChatsAllowedActions(
            multiUserChatIds,
            chatsWithoutWriter,
            chatsWithoutManager,
        )
        // One map of last messages, keyed by message id, serves every chat in the batch.
        val lastMessages = this.loadLastMessages(authContext)
        val chatIds = this.mapNotNull { it.id }.toSet()
        val chatsReadData = chatReadDateService.getReadData(authContext.profileId, chatIds)
        val chatSettings = chatSettingsService.getSettings(authContext.profileId, chatIds)

        return this.map {
            val lastMessage = it.lastMessageId?.let(lastMessages::get)
            val chatReadDate = chatsReadData[it.id]
            // A chat with no read data counts as zero unread messages, not marked unread, not
            // mentioned, and with no read date.
            val messageUnreadCount = chatReadDate?.unreadCount ?: 0L
            val markedAsUnread = chatReadDate?.markedAsUnread ?: false
            val amIMentioned = chatReadDate?.amIMentioned ?: false
            val readDate = chatReadDate?.readDate
            // If the caller has no stored settings for a chat, default settings built from the
            // chat id and the caller's profile are used.
            val chatSettingsOrDefault = chatSettings[it.id] ?: ChatSettings(it.id, authContext.profileId)
            when (it) {
                is OneOnOneChat -> {
                    // The partner may be null; in that case both the localized title and the
                    // partner DTO are built from null.
                    val chatPartner = oneOnOneChatPartnerByChatId[it.id]
                    it.toOneOnOneChatDto(
                        chatLocalizationService.localizeOneOnOneChatTitleWithPrefix(
                            chatPartner,
                            authContext,
                        ),
                        chatPartner?.toProfileDto(),
                        lastMessage,
                        messageUnreadCount,
                        markedAsUnread,
                        amIMentioned,
                        chatSettingsOrDefault,
                        readDate,
                    )
                }

                is MultiUserChat -> {
                    // getValue throws NoSuchElementException if the allowed-actions map has no
                    // entry for this chat.
                    val allowedActions =
                        multiUserChatAllowedActionsByChatId.getValue(it.id)
                            .let { allowedActions ->
                                allowedActions.copy(pinMessage = allowedActions.pinMessage)
                            }
                    // Chats with no entry get an empty list, as happens when toChatDto is called
                    // without pinned messages.
                    val pinnedMessages = pinnedMessagesByChatId[it.id] ?: emptyList()
                    it.toMultiUserChatDto(
                        allowedActions = allowedActions,
                        lastMessage = lastMessage,
                        messageUnreadCount = messageUnreadCount,
                        markedAsUnread = markedAsUnread,
                        amIMentioned = amIMentioned,
                        chatSettings = chatSettingsOrDefault,
                        pinnedMessages = pinnedMessages,
                        readDate = readDate,
                    )
                }
            }
        }
    }

    /**
     * Uses one message lookup and one author lookup for the whole batch. Each message is localized
     * for the caller. A chat whose lastMessageId is not in the result gets a null lastMessage
     * later.
     */
    private fun Iterable<Chat>.loadLastMessages(
        authContext: AuthorizationContext,
    ): Map<ChatMessageId, ChatMessageDto> {
        val lastMessageIds = this.mapNotNull { it.lastMessageId }.toSet()
        val lastMessages = chatMessageService.findByIds(lastMessageIds)
        val lastMessageAuthors = profileService.findByIds(lastMessages.values.map { it.author }.toSet())
        return lastMessages.mapValues {
            val chatMessage = it.value
            chatMessage.toChatMessageDto(
                checkNotNull(lastMessageAuthors[chatMessage.author]).toProfileDto(),
                chatLocalizationService.localizeMessage(chatMessage, authContext),
            )
        }
    }

    /**
     * Changing the icon needs manage permission; the updated chat is re-rendered for the caller.
     */
    fun updateChatIcon(
        chatId: ChatId,
        icon: MultipartFile,
        authContext: AuthorizationContext,
    ): ChatDto {
        authContext.checkManageChat(chatId)
        return chatService.updateChatIcon(chatId, icon, authContext.profileId).toChatDto(authContext)
    }

    /**
     * Removing the icon also needs manage permission, and the chat returned by the service is
     * rendered the same way as in updateChatIcon.
     */
    fun deleteChatIcon(
        chatId: ChatId,
        authContext: AuthorizationContext,
    ): ChatDto {
        authContext.checkManageChat(chatId)
        return chatService.deleteChatIcon(chatId, authContext.profileId).toChatDto(authContext)
    }
}
