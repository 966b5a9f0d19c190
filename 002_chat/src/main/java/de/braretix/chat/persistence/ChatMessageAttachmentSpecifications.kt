/*
 * Builds JPA criteria specifications for filtering chat message attachments, which the attachment
 * repository can run. withChatId limits results to one chat by joining the owning message, and
 * also orders the query newest first. withAttachmentType maps an AttachmentFilter to a mime-type
 * predicate, or to null when no restriction applies.
 */
package de.braretix.chat.persistence

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.persistence.model.DbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import jakarta.persistence.criteria.Path
import jakarta.persistence.criteria.Root
import org.springframework.data.jpa.domain.Specification
import java.util.UUID

object ChatMessageAttachmentSpecifications {

    /**
     * The ordering is set as a side effect each time this predicate is built, so it applies to any
     * query that this specification is combined into.
     */
    fun withChatId(chatId: UUID): Specification<DbChatMessageAttachment> = Specification { root, query, builder ->
        val chatIdPath = root.chatIdPath()
        // Newest attachments first.
        query.orderBy(builder.desc(root.get<Any>("createdAt")))
        builder.equal(chatIdPath, chatId)
    }

    /**
     * Null and ALL both yield null, meaning no mime-type restriction. DOCUMENTS negates the media
     * predicate, so application/pdf matches it while video/mp4 and the image formats do not.
     */
    fun withAttachmentType(filter: AttachmentFilter?): Specification<DbChatMessageAttachment>? = when (filter) {
        null -> null
        AttachmentFilter.IMAGES -> withImageAttachment()
        AttachmentFilter.VIDEOS -> withVideoAttachment()
        AttachmentFilter.MEDIA -> withMediaAttachment()
        AttachmentFilter.DOCUMENTS -> Specification.not(withMediaAttachment())
        AttachmentFilter.ALL -> null
    }

    private fun withImageAttachment(): Specification<DbChatMessageAttachment> = Specification { root, _, _ ->
        root.attachmentMimeTypePath().`in`(ChatMessageService.IMAGE_FORMATS)
    }

    private fun withVideoAttachment(): Specification<DbChatMessageAttachment> = Specification { root, _, builder ->
        builder.like(root.attachmentMimeTypePath(), "video/%")
    }

    /**
     * A mime type counts as media when it is one of ChatMessageService.IMAGE_FORMATS or starts
     * with video/.
     */
    private fun withMediaAttachment(): Specification<DbChatMessageAttachment> = Specification { root, _, builder ->
        val mimeTypePath = root.attachmentMimeTypePath()
        val imagePredicate = builder.`in`(mimeTypePath)
        ChatMessageService.IMAGE_FORMATS.forEach { imagePredicate.value(it) }
        val videoPredicate = builder.like(mimeTypePath, "video/%")
        builder.or(imagePredicate, videoPredicate)
    }

    private fun Root<DbChatMessageAttachment>.attachmentMimeTypePath(): Path<String> = get("mimeType")

    /**
     * join(String) makes an inner join, so an attachment without a linked chatMessage never
     * matches withChatId.
     */
    private fun Root<DbChatMessageAttachment>.chatIdPath(): Path<UUID> =
        join<DbChatMessageAttachment, DbChatMessage>("chatMessage").get<UUID>("chatId")
}
