/*
 * Exposes the receiver's disableServiceIfFatalLicenseError as a function value that is applied to
 * each JunoLoginException passed in.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.exception.JunoLoginException

private class SendPushNotificationsLicenseErrorHandler(
    private val receiver: JunoRestClientService
): (JunoLoginException) -> Unit by {
    receiver.disableServiceIfFatalLicenseError(it)
}
