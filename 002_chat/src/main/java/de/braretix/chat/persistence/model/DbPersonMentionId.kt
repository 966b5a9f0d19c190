/*
 * Composite key for a mention: a message UUID and a canonical profile id.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Embeddable
import java.util.UUID

@Embeddable
data class DbPersonMentionId(val messageId: UUID, val profileId: String)
