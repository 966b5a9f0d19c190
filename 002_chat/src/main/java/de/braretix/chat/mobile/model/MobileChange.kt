/*
 * Models a change as either an update carrying a whole item or a deletion carrying only an
 * identifier, each tagged with the kind of entity it affects. Each subclass fixes its operation
 * through a getter rather than storing it, so an Update always reports UPDATE and a Delete always
 * reports DELETE. Extension functions in the companion turn model objects and ids into the
 * matching change with the matching type tag.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ReactionId

sealed interface MobileChange {

    val operation: Operation

    val type: Type

    enum class Operation {
        UPDATE,
        DELETE,
    }

    /**
     * Nothing checks that type matches the item's class; the extension functions below keep those
     * pairs consistent.
     */
    data class Update<ITEM : Any>(
        val item: ITEM,
        override val type: Type,
    ) : MobileChange {
        override val operation: Operation
            get() = Operation.UPDATE
    }

    data class Delete<ID : Any>(
        val id: ID,
        override val type: Type,
    ) : MobileChange {
        override val operation: Operation
            get() = Operation.DELETE
    }

    enum class Type {
        CHAT,
        USER,
        MESSAGE,
        CITED_MESSAGE,
        PINNED_MESSAGE,
        REACTION,
        SETTING,
        CHAT_SETTINGS,
        USER_GROUP,
    }

    companion object {
        fun MobileChat.toUpdateChange(): Update<MobileChat> = Update(this, Type.CHAT)

        fun MobileUser.toUpdateChange(): Update<MobileUser> = Update(this, Type.USER)

        /**
         * Defaults to MESSAGE, but the same message class can be tagged CITED_MESSAGE or
         * PINNED_MESSAGE by passing another type.
         */
        fun MobileChatMessage.toUpdateChange(
            type: Type = Type.MESSAGE,
        ): Update<MobileChatMessage> = Update(this, type)

        fun MobileMessageReaction.toUpdateChange(): Update<MobileMessageReaction> = Update(this, Type.REACTION)

        fun MobilePinnedMessage.toUpdateChange(): Update<MobilePinnedMessage> = Update(this, Type.PINNED_MESSAGE)

        fun MobileSetting.toUpdateChange(): Update<MobileSetting> = Update(this, Type.SETTING)

        fun MobileChatSettings.toUpdateChange(): Update<MobileChatSettings> = Update(this, Type.CHAT_SETTINGS)

        fun MobileUserGroup.toUpdateChange(): Update<MobileUserGroup> = Update(this, Type.USER_GROUP)

        fun ChatId.toDeleteChange(): Delete<ChatId> = Delete(this, Type.CHAT)

        /**
         * A pinned message is removed by its message id alone and is tagged PINNED_MESSAGE, not
         * MESSAGE.
         */
        fun ChatMessageId.toDeletedPinnedMessageChange(): Delete<ChatMessageId> = Delete(this, Type.PINNED_MESSAGE)

        fun ReactionId.toDeleteChange(): Delete<String> {
            // A reaction is identified by its message and author ids, separated by a space
            val deletedReactionId = "${chatMessageId.toCanonicalId()} ${authorId.toCanonicalId()}"
            return Delete(deletedReactionId, Type.REACTION)
        }
    }
}
