/*
 * Stand-in for the outside client library de.braretix.pushnotification.client (not served by any
 * registry): written from its caller (002_chat mobile/util/JunoUtils.kt). Kotlin, not Java: the
 * caller passes named arguments and leaves the optional ones out, which a Java constructor does
 * not allow.
 */
package de.braretix.pushnotification.client.model

import java.util.UUID

/**
 * A push notification to an Android device through FCM, as the Juno push gateway takes it.
 *
 * @property id the sender's id of the notification, the key of its result
 * @property token the device token
 * @property type the app's notification type, e.g. "NEW_CHAT_MESSAGE"
 * @property appBundle which app build (tenant) the token belongs to
 * @property notificationCount the count the app shows on its icon
 */
data class FcmPushNotification(
    val id: UUID,
    val token: String,
    val type: String,
    val appBundle: String,
    val notificationCount: Int? = null,
    val customData: Map<String, String> = emptyMap(),
)
