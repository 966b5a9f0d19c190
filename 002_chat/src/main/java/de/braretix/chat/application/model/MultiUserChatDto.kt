/*
 * Maps a business MultiUserChat into the API-facing MultiUserChatDto. The mapping combines the
 * chat's own id, title, icon and timestamps with per-viewer state that the caller computes, such
 * as unread count, mention and read markers. Settings are converted through their own DTO mapper
 * before being stored.
 */
package de.braretix.chat.application.model

import de.braretix.chat.application.model.ChatSettingsDto.Companion.toChatSettingsDto
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.DriveDocumentId
import java.time.Instant

data class MultiUserChatDto(
  override val id: ChatId,
  override val title: String,
  override val allowedActions: AllowedActions,
  override val lastMessage: ChatMessageDto?,
  override val messageUnreadCount: Long,
  override val markedAsUnread: Boolean,
  override val amIMentioned: Boolean,
  val iconId: DriveDocumentId?,
  val pinnedMessages: List<PinnedMessageDto> = listOf(),
  override val updatedAt: Instant,
  override val sortDate: Instant,
  override val readDate: Instant? = null,
  override val chatSettings: ChatSettingsDto
) : ChatDto {
  /**
   * The type is fixed rather than passed to the constructor, so every instance reports a
   * multi-user chat through the ChatDto interface.
   */
  override val type: ChatType
    get() = ChatType.MULTI_USER_CHAT

  companion object {
    /**
     * Pinned messages default to an empty list and the read date defaults to null, matching the
     * DTO's own defaults, so callers may omit them when they have nothing to pass.
     */
    fun MultiUserChat.toMultiUserChatDto(
      allowedActions: AllowedActions,
      lastMessage: ChatMessageDto?,
      messageUnreadCount: Long,
      markedAsUnread: Boolean,
      amIMentioned: Boolean,
      chatSettings: ChatSettings,
      pinnedMessages: List<PinnedMessageDto> = listOf(),
      readDate: Instant? = null,
    ) = MultiUserChatDto(
      id = id,
      title = title,
      allowedActions = allowedActions,
      lastMessage = lastMessage,
      messageUnreadCount = messageUnreadCount,
      markedAsUnread = markedAsUnread,
      amIMentioned = amIMentioned,
      iconId = iconId,
      pinnedMessages = pinnedMessages,
      updatedAt = updatedAt,
      sortDate = sortDate,
      readDate = readDate,
      chatSettings = chatSettings.toChatSettingsDto()
    )
  }
}
