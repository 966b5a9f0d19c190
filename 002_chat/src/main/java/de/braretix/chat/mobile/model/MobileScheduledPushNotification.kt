/*
 * Wraps a push notification with the timing and attempt count a scheduler needs, as one of two
 * immutable data classes chosen by the notification's message kind. The companion invoke picks the
 * subtype, retry yields a rescheduled copy, and id, token and pushTokenId are read through the
 * wrapped notification.
 */
package de.braretix.chat.mobile.model

import java.time.Instant
import java.util.UUID

sealed interface MobileScheduledPushNotification {
    val pushNotification: MobilePushNotification
    val entryTime: Instant
    val scheduledTime: Instant
    val retryCount: Int

    val id: UUID
        get() = pushNotification.id.value

    val token: String
        get() = pushNotification.token.value

    val pushTokenId: MobilePushToken.Id
        get() {
            // Platform follows the delivery channel, not the message kind: Apns maps to IOS and
            // Fcm to ANDROID, then the token string and the notification's userId complete the
            // key.
            val platform = when (this.pushNotification) {
                is MobilePushNotification.Apns -> MobilePlatform.IOS
                is MobilePushNotification.Fcm -> MobilePlatform.ANDROID
            }
            return MobilePushToken.Id(token, platform, pushNotification.userId)
        }

    companion object {
        /**
         * Lets callers write MobileScheduledPushNotification(...) like a constructor, with
         * retryCount starting at 0.
         */
        operator fun invoke(
            pushNotification: MobilePushNotification,
            entryTime: Instant,
            scheduledTime: Instant,
            retryCount: Int = 0,
        ): MobileScheduledPushNotification =
            when (pushNotification) {
                is MobilePushNotification.ChatUpdate -> ChatUpdate(
                    pushNotification,
                    entryTime,
                    scheduledTime,
                    retryCount
                )
                is MobilePushNotification.NewChatMessage -> NewChatMessage(
                    pushNotification,
                    entryTime,
                    scheduledTime,
                    retryCount
                )
            }
    }

    data class NewChatMessage(
        override val pushNotification: MobilePushNotification.NewChatMessage,
        override val entryTime: Instant,
        override val scheduledTime: Instant,
        override val retryCount: Int = 0,
    ): MobileScheduledPushNotification {
        /**
         * Example: retryCount 2 becomes 3 with the new scheduledTime, while entryTime stays
         * unchanged.
         */
        override fun retry(scheduledTime: Instant): MobileScheduledPushNotification =
            copy(scheduledTime = scheduledTime, retryCount = retryCount + 1)
    }

    data class ChatUpdate(
        override val pushNotification: MobilePushNotification.ChatUpdate,
        override val entryTime: Instant,
        override val scheduledTime: Instant,
        override val retryCount: Int = 0,
    ): MobileScheduledPushNotification {
        override fun retry(scheduledTime: Instant): MobileScheduledPushNotification =
            copy(scheduledTime = scheduledTime, retryCount = retryCount + 1)
    }

    fun retry(scheduledTime: Instant): MobileScheduledPushNotification

    /**
     * Always builds a ChatUpdate, even on a NewChatMessage, keeping entryTime, scheduledTime and
     * retryCount.
     */
    fun withPushNotification(pushNotification: MobilePushNotification.ChatUpdate): ChatUpdate =
            ChatUpdate(
                pushNotification = pushNotification,
                entryTime = entryTime,
                scheduledTime = scheduledTime,
                retryCount = retryCount)
}
