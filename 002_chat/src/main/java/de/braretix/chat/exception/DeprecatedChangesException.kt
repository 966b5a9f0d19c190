/*
 * Unchecked exception that takes no arguments and always carries the same fixed message.
 */
package de.braretix.chat.exception

class DeprecatedChangesException : RuntimeException("Access of deprecated changes.")
