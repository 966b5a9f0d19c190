/*
 * Common contract for participant views: each exposes its own id, its chat and its permission
 * type.
 */
package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType

sealed interface ParticipantDto {
  val id: ParticipantId
  val chatId: ChatId
  val permissionType: PermissionType
}
