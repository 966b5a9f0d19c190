/*
 * Unchecked login failure that carries an ErrorCode and puts it in its message;
 * isFatalLicenseError is true only for LICENSE_EXPIRED and LICENSE_INVALID, so LICENSE_NOT_FOUND
 * and OTHER count as non-fatal.
 */
package de.braretix.chat.exception

class JunoLoginException(val errorCode: ErrorCode) : RuntimeException("Juno login failed with $errorCode") {
    fun isFatalLicenseError(): Boolean {
        return errorCode == ErrorCode.LICENSE_EXPIRED || errorCode == ErrorCode.LICENSE_INVALID
    }

    enum class ErrorCode {
        LICENSE_NOT_FOUND,
        LICENSE_EXPIRED,
        LICENSE_INVALID,
        OTHER
    }
}
