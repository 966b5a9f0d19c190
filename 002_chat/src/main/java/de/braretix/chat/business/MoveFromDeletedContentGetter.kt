/*
 * Property reference to a ChatParticipant's content, usable as a function.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant

internal val MoveFromDeletedContentGetter = ChatParticipant::content
