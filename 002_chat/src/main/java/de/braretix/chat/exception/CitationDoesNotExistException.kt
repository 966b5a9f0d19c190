/*
 * Validation exception built from a message alone, so its errorCode stays null.
 */
package de.braretix.chat.exception

class CitationDoesNotExistException(msg: String) : ValidationException(msg)
