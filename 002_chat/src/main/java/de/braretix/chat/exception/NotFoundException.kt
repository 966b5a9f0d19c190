/*
 * Open unchecked exception with a caller-supplied message, so subclasses can share its type.
 */
package de.braretix.chat.exception

open class NotFoundException(msg: String) : RuntimeException(msg)
