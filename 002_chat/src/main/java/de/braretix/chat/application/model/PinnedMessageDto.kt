/*
 * Wraps a pinned domain message together with its author's profile for output, either singly or in
 * bulk from an author lookup map.
 */
package de.braretix.chat.application.model

import de.braretix.chat.application.model.UserMessageDto.Companion.toUserMessageDto
import de.braretix.chat.business.model.PinnedMessage
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class PinnedMessageDto(
  val message: UserMessageDto,
  val pinnedAt: Instant,
  val expiresAt: Instant?,
) {
  companion object {
    fun PinnedMessage.toPinnedMessageDto(author: ProfileDto) =
      PinnedMessageDto(
        message = message.toUserMessageDto(author = author),
        pinnedAt = pinnedAt,
        expiresAt = expiresAt,
      )

    /**
     * Looks up each message's author in the map; a missing author makes checkNotNull throw
     * IllegalStateException, so the map must cover every author.
     */
    fun Iterable<PinnedMessage>.toPinnedMessageDtos(
      authors: Map<ProfileId, ProfileDto>,
    ): List<PinnedMessageDto> = map { it.toPinnedMessageDto(checkNotNull(authors[it.message.author])) }
  }
}
