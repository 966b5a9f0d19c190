/*
 * Holds the id, name and content type of a temporary drive file.
 */
package de.braretix.chat.business.model.drive

import java.util.UUID

data class DriveTempFile(
    val id: UUID,
    val name: String,
    val contentType: String
)
