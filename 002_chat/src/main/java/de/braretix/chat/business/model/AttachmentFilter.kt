/*
 * Lists the five attachment filter options a caller can choose from.
 */
package de.braretix.chat.business.model

enum class AttachmentFilter {
    IMAGES,
    VIDEOS,
    MEDIA,
    DOCUMENTS,
    ALL,
}
