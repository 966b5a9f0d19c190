/*
 * Turns DriveDocumentVersionId.fromCanonicalId into a String-to-DriveDocumentVersionId function,
 * with invoke forwarding each call to the bound companion method.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

private class DriveDocumentVersionIdFromCanonicalId(
    private val receiver: DriveDocumentVersionId.Companion,
) : (String) -> DriveDocumentVersionId by receiver::fromCanonicalId
