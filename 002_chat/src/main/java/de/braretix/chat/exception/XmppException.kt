/*
 * Unchecked exception with a message and an optional cause that defaults to null.
 */
package de.braretix.chat.exception

class XmppException(msg: String, e: Throwable? = null) : RuntimeException(msg, e)
