/*
 * A predicate that is true only when the throwable is a JunoUnauthorizedException or a subclass of
 * it.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.exception.JunoUnauthorizedException

private object SendPushNotificationsUnauthorizedCheck: (Throwable) -> Boolean by {
    it is JunoUnauthorizedException
}
