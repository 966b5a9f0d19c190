/*
 * Adapts the toJunoLoginException extension into a function value that turns an ErrorResponse into
 * a JunoLoginException.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.exception.JunoLoginException
import de.braretix.chat.mobile.util.toJunoLoginException
import de.braretix.pushnotification.client.model.error.ErrorResponse

object ErrorResponseToJunoLoginException: (ErrorResponse) -> JunoLoginException by {
    it.toJunoLoginException()
}
