/*
 * Abstract unchecked exception base that carries a message, an optional cause and an optional
 * error code.
 */
package de.braretix.chat.exception

/**
 * Subclasses must pass msg; cause and errorCode default to null.
 */
abstract class ApiMessageException(
    msg: String?,
    cause: Throwable? = null,
    val errorCode: String? = null,
) : RuntimeException(msg, cause)
