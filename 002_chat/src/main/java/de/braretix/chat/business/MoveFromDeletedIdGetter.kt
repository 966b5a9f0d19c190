/*
 * Property reference to a ChatParticipant's id, usable as a function.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant

internal val MoveFromDeletedIdGetter = ChatParticipant::id
