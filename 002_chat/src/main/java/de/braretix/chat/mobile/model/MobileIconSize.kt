/*
 * Closed set of icon sizes: the preview or a fixed thumbnail.
 */
package de.braretix.chat.mobile.model

sealed interface MobileIconSize {
    companion object {
        /**
         * Only the exact string "PREVIEW" selects the preview. Other strings are uppercased and
         * matched against thumbnail names, so "large" gives LARGE, while "preview" or any unknown
         * value falls back to SMALL.
         */
        fun String.toMobileIconSize(): MobileIconSize {
            if (this == "PREVIEW") return MobileIconPreviewSize

            return runCatching { enumValueOf<MobileIconThumbnailSize>(uppercase()) }.getOrDefault(MobileIconThumbnailSize.SMALL)
        }
    }
}
