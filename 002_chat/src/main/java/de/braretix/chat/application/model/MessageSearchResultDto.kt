/*
 * Builds a flat message search hit from a core search result, adding the chat title and author
 * profile that the caller supplies.
 */
package de.braretix.chat.application.model

import de.braretix.chat.model.ChatCoreSearchResult
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.util.Date

data class MessageSearchResultDto(
  val id: ChatMessageId,
  val chatId: ChatId,
  val chatTitle: String,
  val author: ProfileDto,
  val message: String,
  val modifyDate: Date,
  val createDate: Date,
  val attachments: List<String>,
  val highlightedFields: Map<String, List<String>>
) {
  companion object {
    /**
     * Throws IllegalStateException when the result has no message id, so such results cannot be
     * converted; the other fields pass through unchanged.
     */
    fun ChatCoreSearchResult.toMessageSearchResultDto(chatTitle: String, author: ProfileDto) =
      MessageSearchResultDto(checkNotNull(messageId), chatId, chatTitle, author, message, modifyDate, createDate, attachments, highlightedFields)
  }
}
