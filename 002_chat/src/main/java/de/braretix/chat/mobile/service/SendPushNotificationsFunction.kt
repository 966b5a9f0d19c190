/*
 * Wraps the receiver's sendPushNotifications as a function value, so anything holding a
 * list-to-SendResult function can trigger sending.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.mobile.model.MobileScheduledPushNotification

class SendPushNotificationsFunction(
    private val receiver: MobilePushNotificationSendService
): (List<MobileScheduledPushNotification>) -> MobilePushNotificationSendService.SendResult by {
    receiver.sendPushNotifications(it)
}
