/*
 * Validation exception that carries the ChatMessageId it concerns along with a caller-supplied
 * message.
 */
package de.braretix.chat.exception

import de.braretix.chat.model.ChatMessageId

class ChatMessageAlreadyExistsException(val messageId: ChatMessageId, msg: String) : ValidationException(msg)
