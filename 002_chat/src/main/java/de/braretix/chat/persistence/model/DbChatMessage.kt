/*
 * Maps chat messages between the business model and one JPA entity stored in the ChatMessage
 * table. All three message kinds share a single row shape, told apart by messageType, and fields a
 * kind does not use stay null or empty. toChatMessage reads the type and builds the matching
 * business object. toDbChatMessage goes the other way, taking attachment and mention entities from
 * the caller. Both directions copy createdAt and updatedAt, which live in DbAuditModel rather than
 * in the constructor.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.model.DbChatMessageAttachment.Companion.toChatMessageAttachment
import de.braretix.chat.persistence.model.DbPersonMention.Companion.toPersonMention
import de.braretix.chat.serializer.ChatMessagePayloadConverter

import jakarta.persistence.CascadeType
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table

import java.time.Instant
import java.util.UUID

/**
 * Attachments and mentions are owned children: with cascade ALL and orphanRemoval, dropping an
 * element from a list of a managed entity deletes its row. Because of mappedBy, each child's
 * chatMessage field holds the link, so the children must reference this entity. The lists load
 * lazily, so reading them needs an open persistence context.
 */
@Entity
@Table(name = "ChatMessage")
data class DbChatMessage(
    @Id var id: UUID,
    var chatId: UUID,
    var message: String?,
    @Enumerated(EnumType.STRING)
    var messageType: Companion.ChatMessageType,
    var author: String,
    @Convert(converter = ChatMessagePayloadConverter::class)
    var payload: ChatMessagePayload?,
    @OneToMany(
        targetEntity = DbChatMessageAttachment::class,
        cascade = [CascadeType.ALL],
        fetch = FetchType.LAZY,
        mappedBy = "chatMessage",
        orphanRemoval = true
    )
    var attachments: List<DbChatMessageAttachment>,
    @OneToMany(
        targetEntity = DbPersonMention::class,
        cascade = [CascadeType.ALL],
        fetch = FetchType.LAZY,
        mappedBy = "chatMessage",
        orphanRemoval = true
    )
    var personMentions: List<DbPersonMention>,
    var citedMessageId: UUID?,
    var editedAt: Instant? = null,
    var forwarded: Boolean = false
) : DbAuditModel() {

    companion object {
        /**
         * These are stored by name, so renaming a constant leaves existing rows unreadable, while
         * reordering them is harmless.
         */
        enum class ChatMessageType {
            USER_MESSAGE, SYSTEM_MESSAGE, DELETED_MESSAGE
        }

        /**
         * The when is exhaustive over the enum, so a new constant needs a branch here. Every
         * branch throws IllegalStateException through checkNotNull when createdAt or updatedAt is
         * null.
         */
        public fun DbChatMessage.toChatMessage(): ChatMessage = when (this.messageType) {
            // Only this branch reads message, the child lists, citedMessageId, editedAt and
            // forwarded; a null citedMessageId stays null.
            ChatMessageType.USER_MESSAGE ->
                UserMessage(
                    ChatMessageId(this.id),
                    ChatId(this.chatId),
                    this.message,
                    this.attachments.map { it.toChatMessageAttachment() },
                    this.personMentions.map { it.toPersonMention() },
                    this.citedMessageId?.let { ChatMessageId(it) },
                    ProfileId.fromCanonicalId(this.author),
                    checkNotNull(this.createdAt),
                    checkNotNull(this.updatedAt),
                    this.editedAt,
                    this.forwarded
                )

            // A null payload throws IllegalStateException; any stored message text, attachments or
            // mentions are not read in this branch.
            ChatMessageType.SYSTEM_MESSAGE ->
                SystemMessage(
                    ChatMessageId(this.id),
                    ChatId(this.chatId),
                    checkNotNull(this.payload),
                    ProfileId.fromCanonicalId(this.author),
                    checkNotNull(this.createdAt),
                    checkNotNull(this.updatedAt)
                )

            // A deleted message keeps only its id, chat, author and timestamps.
            ChatMessageType.DELETED_MESSAGE -> {
                DeletedMessage(
                    ChatMessageId(this.id),
                    ChatId(this.chatId),
                    ProfileId.fromCanonicalId(this.author),
                    checkNotNull(this.createdAt),
                    checkNotNull(this.updatedAt)
                )
            }
        }
        /**
         * Attachment and mention entities come from the caller and default to empty lists, so a
         * UserMessage converted without arguments is stored with no children.
         */
        public fun ChatMessage.toDbChatMessage(
            attachments: List<DbChatMessageAttachment> = emptyList(),
            personMentions: List<DbPersonMention> = emptyList()
        ): DbChatMessage = when (this) {
            is UserMessage -> {
                DbChatMessage(
                    id = this.id.value,
                    chatId = this.chatId.value,
                    message = this.message,
                    messageType = ChatMessageType.USER_MESSAGE,
                    author = this.author.toCanonicalId(),
                    payload = null,
                    attachments = attachments,
                    personMentions = personMentions,
                    citedMessageId = this.citedMessageId?.value,
                    editedAt = this.editedAt,
                    forwarded = this.forwarded
                ).apply {
                    // Inside apply, this@toDbChatMessage is the business message and plain this is
                    // the new entity.
                    this.createdAt = this@toDbChatMessage.createdAt
                    this.updatedAt = this@toDbChatMessage.updatedAt
                }
            }

            is SystemMessage -> {
                // Mentions are always empty here, while attachments come from the argument;
                // editedAt and forwarded keep their defaults of null and false.
                DbChatMessage(
                    id = this.id.value,
                    chatId = this.chatId.value,
                    message = null,
                    messageType = ChatMessageType.SYSTEM_MESSAGE,
                    author = this.author.toCanonicalId(),
                    payload = this.payload,
                    attachments = attachments,
                    personMentions = emptyList(),
                    citedMessageId = null
                ).apply {
                    this.createdAt = this@toDbChatMessage.createdAt
                    this.updatedAt = this@toDbChatMessage.updatedAt
                }
            }

            is DeletedMessage -> {
                // Every content field is emptied regardless of the arguments, so attachments
                // passed in are ignored.
                DbChatMessage(
                    id = this.id.value,
                    chatId = this.chatId.value,
                    message = null,
                    messageType = ChatMessageType.DELETED_MESSAGE,
                    author = this.author.toCanonicalId(),
                    payload = null,
                    attachments = emptyList(),
                    personMentions = emptyList(),
                    citedMessageId = null
                ).apply {
                    // The original createdAt is carried over, so a deleted message keeps its first
                    // position in time.
                    this.createdAt = this@toDbChatMessage.createdAt
                    this.updatedAt = this@toDbChatMessage.updatedAt
                }
            }
        }
    }
}
