/*
 * Wraps a cause in an unchecked exception, whose message is then taken from that cause.
 */
package de.braretix.chat.exception

class InvalidSyncTokenException(cause: Throwable) : RuntimeException(cause)
