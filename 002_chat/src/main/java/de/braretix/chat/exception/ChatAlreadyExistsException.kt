/*
 * Validation exception that carries the ChatId it concerns along with a caller-supplied message.
 */
package de.braretix.chat.exception

import de.braretix.chat.model.ChatId

class ChatAlreadyExistsException(val chatId: ChatId, msg: String) : ValidationException(msg)
