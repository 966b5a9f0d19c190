/*
 * Turns business-layer chat messages into the flat shape sent to mobile clients. The extension
 * toMobileChatMessage copies the shared fields and sends each variant-specific field through a
 * private helper that switches on the message subtype. Only UserMessage supplies attachment,
 * mentions, citation, edit time and forwarded flag; system and deleted messages get null, empty or
 * false. The caller passes in text that is already localized.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonInclude
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.mobile.model.MobileAttachment.Companion.toMobileAttachment
import de.braretix.chat.mobile.model.MobileUserMention.Companion.toMobileUserMention
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * NON_EMPTY drops null fields and empty strings or lists from the JSON, but forwarded is always
 * written because false is not empty; the two Instant fields are serialized as numbers.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
data class MobileChatMessage(

    val id: ChatMessageId,

    val chatId: ChatId,

    val authorId: ProfileId,

    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val createDate: Instant,

    val text: String?,

    val attachment: MobileAttachment?,

    val userMentions: List<MobileUserMention> = emptyList(),

    val citedMessageId: ChatMessageId? = null,

    val type: Type,

    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val editDate: Instant? = null,

    val forwarded: Boolean

) {

    enum class Type {
        TEXT,
        ATTACHMENT,
        DELETED_MESSAGE,
        SYSTEM
    }

    /**
     * The helpers use when without else, so adding a ChatMessage subtype stops these from
     * compiling until each branch is added.
     */
    companion object {

        fun ChatMessage.toMobileChatMessage(localizedText: String?) = MobileChatMessage(
            id = id,
            chatId = chatId,
            authorId = author,
            createDate = createdAt,
            text = localizedText,
            attachment = getAttachment(this),
            userMentions = getMobileUserMentions(this),
            citedMessageId = getCitedMessageId(this),
            type = getType(this),
            editDate = getEditedAt(this),
            forwarded = getForwarded(this)
        )

        /**
         * Order decides overlaps: a UserMessage with one or more attachments becomes ATTACHMENT,
         * while one with none falls through to TEXT.
         */
        private fun getType(message: ChatMessage) = when {
            message is SystemMessage -> Type.SYSTEM
            message is UserMessage && message.attachments.isNotEmpty() -> Type.ATTACHMENT
            message is DeletedMessage -> Type.DELETED_MESSAGE
            else -> Type.TEXT
        }

        /**
         * Only the first attachment is exposed, so a user message with three attachments yields
         * just the first.
         */
        private fun getAttachment(message: ChatMessage): MobileAttachment? = when (message) {
            is SystemMessage -> null
            is UserMessage -> message.attachments.firstOrNull()?.toMobileAttachment()
            is DeletedMessage -> null
        }

        /**
         * Each person mention is converted one by one, keeping the list order.
         */
        private fun getMobileUserMentions(message: ChatMessage): List<MobileUserMention> = when (message) {
            is SystemMessage -> emptyList()
            is UserMessage -> message.personMentions.map { it.toMobileUserMention() }
            is DeletedMessage -> emptyList()
        }

        private fun getCitedMessageId(message: ChatMessage): ChatMessageId? = when (message) {
            is SystemMessage -> null
            is UserMessage -> message.citedMessageId
            is DeletedMessage -> null
        }

        private fun getEditedAt(message: ChatMessage): Instant? =
            when (message) {
                is SystemMessage -> null
                is UserMessage -> message.editedAt
                is DeletedMessage -> null
            }

        private fun getForwarded(message: ChatMessage) =
            when (message) {
                is SystemMessage -> false
                is UserMessage -> message.forwarded
                is DeletedMessage -> false
            }

    }

}
