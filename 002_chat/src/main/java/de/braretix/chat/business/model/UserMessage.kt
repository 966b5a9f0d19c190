package de.braretix.chat.business.model

import de.braretix.chat.business.model.ChatMessageAttachment.Companion.toMessageText
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * A message written by a user: text and/or attachments, with the persons it mentions and an
 * optional cited message of the same chat.
 *
 * @property message the text, null for a message that only carries attachments; a mention stands
 * in it as [mentionPlaceholder] of the mentioned profile.
 * @property editedAt when the text was last edited, null while never edited.
 * @property forwarded whether the message is a forwarded copy of another message.
 */
data class UserMessage(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    val message: String?,
    val attachments: List<ChatMessageAttachment>,
    val personMentions: List<PersonMention>,
    val citedMessageId: ChatMessageId?,
    override val author: ProfileId,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val editedAt: Instant? = null,
    val forwarded: Boolean = false,
) : ChatMessage {

    /**
     * Mentions are stored as placeholders in the text, so edits to a name never need the stored
     * text rewritten.
     */
    companion object {
        /**
         * How a mention stands in the message text, e.g. "@[PROFILE,42]".
         */
        fun mentionPlaceholder(profileId: ProfileId): String = "@[${profileId.toCanonicalId()}]"

        /**
         * The text with every mention placeholder replaced by "@" and the mentioned name, e.g.
         * "Hi @[PROFILE,42]" with a mention of 42 named "Anna" gives "Hi @Anna". Placeholders
         * without a mention stay as they are; a message without text gives "".
         */
        fun UserMessage.getMessageWithTranslatedMentions(): String =
            personMentions.fold(message.orEmpty()) { text, mention ->
                text.replace(mentionPlaceholder(mention.profileId), "@${mention.name}")
            }

        /**
         * Short text for chat lists and pushes: the text with translated mentions, or, for a
         * message without text, the names of its attachments joined by ", " (each with its type
         * emoji when addMimeTypePrefix is set).
         */
        fun UserMessage.teaserMessage(addMimeTypePrefix: Boolean): String {
            // Mentions are translated first, so a teaser never shows a raw placeholder. Each
            // placeholder is replaced wherever it occurs, in the order of personMentions.
            val text = getMessageWithTranslatedMentions()
            // Blank and not just empty, so a text of only spaces also falls back to the
            // attachments.
            return text.ifBlank {
                // joinToString separates with ", " by default; two attachments named "a.pdf" and
                // "b.png" give "a.pdf, b.png". No text and no attachments give "".
                attachments.joinToString { it.toMessageText(addMimeTypePrefix) }
            }
        }
    }
}
