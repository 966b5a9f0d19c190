/*
 * Builds the application-layer view of a system chat message from a business SystemMessage, an
 * author profile and a localized text supplied by the caller.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

data class SystemMessageDto(
  override val id: ChatMessageId,
  override val chatId: ChatId,
  override val message: String,
  override val author: ProfileDto,
  override val createDate: Instant
) : ChatMessageDto {
  /**
   * Computed on each read rather than stored, so it stays out of equals, hashCode and copy.
   */
  override val messageType: ChatMessageDto.Type
    get() = ChatMessageDto.Type.SYSTEM_MESSAGE

  companion object {
    fun SystemMessage.toSystemMessageDto(
      author: ProfileDto,
      localizedMessage: String
    ): SystemMessageDto {
      // The DTO's message is localizedMessage, and createdAt becomes createDate.
      return SystemMessageDto(id, chatId, localizedMessage, author, createdAt)
    }
  }
}
