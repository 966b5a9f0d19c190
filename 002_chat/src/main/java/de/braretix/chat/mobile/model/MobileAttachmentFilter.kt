/*
 * Lists the attachment filter choices offered to mobile clients and maps each one onto the
 * AttachmentFilter constant of the same name.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.AttachmentFilter

enum class MobileAttachmentFilter {
    IMAGES, VIDEOS, MEDIA, DOCUMENTS, ALL;

    companion object {
        fun MobileAttachmentFilter.toAttachmentFilter(): AttachmentFilter =
            when (this) {
                IMAGES -> AttachmentFilter.IMAGES
                VIDEOS -> AttachmentFilter.VIDEOS
                MEDIA -> AttachmentFilter.MEDIA
                DOCUMENTS -> AttachmentFilter.DOCUMENTS
                ALL -> AttachmentFilter.ALL
            }
    }
}
