/*
 * Wraps an image id, built via getLastPathSegment from a string or via toCanonicalId from a drive
 * document id.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.util.getLastPathSegment

data class MobileImageId(val id: String) {
    companion object {
        fun String.toMobileImageId() = MobileImageId(getLastPathSegment())

        fun DriveDocumentId.toMobileImageId() = MobileImageId(toCanonicalId())
    }
}
