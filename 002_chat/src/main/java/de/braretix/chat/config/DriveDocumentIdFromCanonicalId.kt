/*
 * Turns DriveDocumentId.fromCanonicalId into a String-to-DriveDocumentId function, with invoke
 * forwarding to the companion.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

private class DriveDocumentIdFromCanonicalId(
    private val receiver: DriveDocumentId.Companion,
) : (String) -> DriveDocumentId by receiver::fromCanonicalId
