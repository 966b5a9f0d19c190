/*
 * Factories for Spring Data Specifications on DbChatMessage, to be combined by callers and run
 * through ChatMessageRepository's JpaSpecificationExecutor. Most build a single predicate on
 * chatId, createdAt or updatedAt. The nullable variants return null when no filter is given, so
 * the caller can leave that criterion out. The attachment filters join the attachments collection
 * and test each attachment's mimeType.
 */
package de.braretix.chat.persistence

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import de.braretix.chat.persistence.model.DbChatMessage
import jakarta.persistence.criteria.Path
import jakarta.persistence.criteria.Root
import java.time.Instant
import java.util.UUID
import org.springframework.data.jpa.domain.Specification

object ChatMessageSpecifications {

    fun withChatId(chatId: UUID): Specification<DbChatMessage> {
        return Specification { root, _, cb -> cb.equal(root.get<UUID>("chatId"), chatId) }
    }

    fun withChatIdIn(chatIds: Collection<UUID>): Specification<DbChatMessage> {
        // Passes the whole collection into one IN clause; unlike the repository methods, nothing
        // here splits it into chunks.
        return Specification { root, _, _ -> root.get<UUID>("chatId").`in`(chatIds) }
    }

    fun createdBefore(timestamp: Instant): Specification<DbChatMessage> {
        return Specification { root, _, cb -> cb.lessThan(root.get("createdAt"), timestamp) }
    }

    /**
     * Inclusive bound: a message created exactly at timestamp matches here but not in
     * createdBefore; the same holds for createdAfterOrAt and createdAfter.
     */
    fun createdBeforeOrAt(timestamp: Instant): Specification<DbChatMessage> {
        return Specification { root, _, cb -> cb.lessThanOrEqualTo(root.get("createdAt"), timestamp) }
    }

    fun createdAfter(timestamp: Instant): Specification<DbChatMessage> {
        return Specification { root, _, cb -> cb.greaterThan(root.get("createdAt"), timestamp) }
    }

    fun createdAfterOrAt(timestamp: Instant): Specification<DbChatMessage> {
        return Specification { root, _, cb -> cb.greaterThanOrEqualTo(root.get("createdAt"), timestamp) }
    }

    /**
     * A null timestamp returns no Specification at all instead of a predicate that matches
     * everything.
     */
    fun updatedAfter(timestamp: Instant?): Specification<DbChatMessage>? {
        return timestamp?.let {
            Specification { root, _, cb ->
                cb.greaterThan(root.get("updatedAt"), timestamp)
            }
        }
    }

    fun withAttachments(filter: AttachmentFilter?): Specification<DbChatMessage>? {
        return when(filter) {
            null -> null
            AttachmentFilter.IMAGES -> withImageAttachment()
            AttachmentFilter.VIDEOS -> withVideoAttachment()
            AttachmentFilter.MEDIA -> withMediaAttachment()
            AttachmentFilter.DOCUMENTS -> Specification.not(withMediaAttachment())
            AttachmentFilter.ALL -> withAnyAttachment()
        }
    }

    private fun withAnyAttachment(): Specification<DbChatMessage> {
        // Tests the collection without a join, so each message yields at most one row.
        return Specification { root, _, cb -> cb.isNotEmpty(root.get("attachments")) }
    }

    private fun withImageAttachment(): Specification<DbChatMessage> {
        return Specification { root, _, _ ->
            val attachmentMimeType = attachmentMimeTypePath(root)
            // Exact match against the IMAGE_FORMATS list, with no wildcard.
            attachmentMimeType.`in`(ChatMessageService.IMAGE_FORMATS)
        }
    }

    private fun withVideoAttachment(): Specification<DbChatMessage> {
        return Specification { root, _, cb ->
            val attachmentMimeType = attachmentMimeTypePath(root)
            // LIKE with a trailing wildcard accepts any video subtype, e.g. video/mp4.
            cb.like(attachmentMimeType, "video/%")
        }
    }

    private fun withMediaAttachment(): Specification<DbChatMessage> {
        return Specification { root, _, cb ->
            val attachmentMimeType = attachmentMimeTypePath(root)
            // Builds the same IN test as withImageAttachment, but adds each format through the
            // criteria builder so it can be ORed with the video test.
            val images = cb.`in`(attachmentMimeType)
            ChatMessageService.IMAGE_FORMATS.forEach(images::value)

            val video = cb.like(attachmentMimeType, "video/%")

            cb.or(images, video)
        }
    }

    private fun attachmentMimeTypePath(root: Root<DbChatMessage>): Path<String> {
        // Each call adds a new inner join, so messages without attachments drop out, and a message
        // with several matching attachments can return one row per match.
        val attachmentJoin = root.join<DbChatMessage, DbChatMessageAttachment>("attachments")
        return attachmentJoin.get("mimeType")
    }
}
