/*
 * Unchecked exception that holds only a caller-supplied message and no cause.
 */
package de.braretix.chat.exception

class NotAllowedException(msg: String) : RuntimeException(msg)
