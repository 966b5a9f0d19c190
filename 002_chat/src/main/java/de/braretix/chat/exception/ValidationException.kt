/*
 * Open base for validation errors, with an optional error code; validate throws one without an
 * error code when its condition is false, and it builds the message only in that case.
 */
package de.braretix.chat.exception

open class ValidationException(msg: String, val errorCode: String? = null) : RuntimeException(msg, null) {
    companion object {
        inline fun validate(value: Boolean, lazyMessage: () -> Any) {
            if (!value) {
                throw ValidationException(lazyMessage().toString())
            }
        }
    }
}
