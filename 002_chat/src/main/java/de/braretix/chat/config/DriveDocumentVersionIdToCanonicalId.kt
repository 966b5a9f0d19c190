/*
 * Provides DriveDocumentVersionId.toCanonicalId as a reusable function object that maps a
 * DriveDocumentVersionId to a String.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

private object DriveDocumentVersionIdToCanonicalId : (DriveDocumentVersionId) -> String {
    override fun invoke(id: DriveDocumentVersionId) = id.toCanonicalId()
}
