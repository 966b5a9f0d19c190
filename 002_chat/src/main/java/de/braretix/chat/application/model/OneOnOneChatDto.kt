/*
 * Holds the outgoing view of a one-on-one chat, built from a OneOnOneChat domain object plus
 * per-viewer values supplied by the caller, such as title, chat partner, unread state and
 * settings.
 */
package de.braretix.chat.application.model

import de.braretix.chat.application.model.ChatSettingsDto.Companion.toChatSettingsDto
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import java.time.Instant

data class OneOnOneChatDto(
  override val id: ChatId,
  override val title: String,
  val chatPartner: ProfileDto?,
  override val lastMessage: ChatMessageDto?,
  override val messageUnreadCount: Long,
  override val markedAsUnread: Boolean,
  override val amIMentioned: Boolean,
  override val updatedAt: Instant,
  override val sortDate: Instant,
  override val readDate: Instant? = null,
  override val chatSettings: ChatSettingsDto,
) : ChatDto {
  /**
   * Type and allowed actions are computed getters rather than stored fields, so every instance
   * reports ONE_ON_ONE and the default one-on-one action set.
   */
  override val type: ChatType
    get() = ChatType.ONE_ON_ONE

  override val allowedActions: AllowedActions
    get() = AllowedActions.DEFAULT_ONE_ON_ONE_ALLOWED_ACTIONS

  companion object {
    /**
     * Copies id, updatedAt and sortDate from the domain chat, converts the settings to their DTO
     * form, and leaves readDate null unless the caller passes one.
     */
    fun OneOnOneChat.toOneOnOneChatDto(
      title: String,
      chatPartner: ProfileDto?,
      lastMessage: ChatMessageDto?,
      messageUnreadCount: Long,
      markedAsUnread: Boolean,
      amIMentioned: Boolean,
      chatSettings: ChatSettings,
      readDate: Instant? = null,
    ) = OneOnOneChatDto(
      id = id,
      title = title,
      chatPartner = chatPartner,
      lastMessage = lastMessage,
      messageUnreadCount = messageUnreadCount,
      markedAsUnread = markedAsUnread,
      amIMentioned = amIMentioned,
      updatedAt = updatedAt,
      sortDate = sortDate,
      readDate = readDate,
      chatSettings = chatSettings.toChatSettingsDto(),
    )
  }
}
