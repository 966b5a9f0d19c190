/*
 * Fixed square thumbnail sizes, each carrying an ImageSize of 150 by 150 or 400 by 400.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ImageSize

enum class MobileIconThumbnailSize(
    val imageSize: ImageSize,
) : MobileIconSize {
    SMALL(ImageSize(150, 150)),
    LARGE(ImageSize(400, 400)),
}
