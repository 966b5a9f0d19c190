/*
 * Getter reference returning a ChatParticipant's content when called with a participant.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant

private val MoveFromDeletedDiffContentReference = ChatParticipant::content
