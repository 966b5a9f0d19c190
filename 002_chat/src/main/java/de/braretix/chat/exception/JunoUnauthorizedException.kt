/*
 * Unchecked exception that takes no arguments and always carries the same fixed 401 message.
 */
package de.braretix.chat.exception

class JunoUnauthorizedException : RuntimeException("Juno returned 401 Unauthorized")
