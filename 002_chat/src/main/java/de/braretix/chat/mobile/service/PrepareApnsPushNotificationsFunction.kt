/*
 * Wraps the receiver's prepareApnsPushNotifications as a function value, passing the list of
 * scheduled notifications straight through and returning its result.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.mobile.model.MobileScheduledPushNotification

class PrepareApnsPushNotificationsFunction(
        private val receiver: MobilePushNotificationSendService
): (List<MobileScheduledPushNotification>) -> List<MobileScheduledPushNotification> by {
    receiver.prepareApnsPushNotifications(it)
}
