/*
 * Shared read-only profile fields; sealed, so implementers must sit in this package and module.
 */
package de.braretix.chat.application.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus

sealed interface BaseProfileDto {
    val id: ProfileId
    val fullName: String
    val status: ProfileStatus
    val imageUrl: String
}
