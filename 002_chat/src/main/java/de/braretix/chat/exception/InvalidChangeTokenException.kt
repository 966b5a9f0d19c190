/*
 * Wraps any exception as its cause; thrown out of a Spring web handler, it yields 400 Bad Request.
 */
package de.braretix.chat.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.BAD_REQUEST)
class InvalidChangeTokenException(cause: Exception) : RuntimeException(cause)
