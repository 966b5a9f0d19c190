package de.braretix.chat.exception

/**
 * Unchecked and carries only a message, with no cause.
 */
class UnauthorizedException(msg: String) : RuntimeException(msg)
