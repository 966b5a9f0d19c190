/*
 * Stand-in for the outside client library de.braretix.pushnotification.client (not served by any
 * registry): written from its caller (002_chat mobile/util/JunoUtils.kt). Kotlin, not Java: the
 * caller passes named arguments and leaves the optional ones out, which a Java constructor does
 * not allow.
 */
package de.braretix.pushnotification.client.model

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * A push notification to an iOS device through APNs, as the Juno push gateway takes it.
 *
 * @property id the sender's id of the notification, the key of its result
 * @property token the device token
 * @property type the app's notification type, e.g. "NEW_CHAT_MESSAGE"
 * @property appBundle which app build (tenant) the token belongs to
 */
data class ApnsPushNotification(
    val id: UUID,
    val token: String,
    val type: String,
    val appBundle: String,
    val canClearBadge: Boolean = false,
    val pushTitle: String? = null,
    val pushBody: String? = null,
    val badgeNumber: Int? = null,
    val chatId: String? = null,
    val category: String? = null,
    @get:JsonProperty("isContentAvailable")
    val isContentAvailable: Boolean = false,
    val shouldFilterContent: Boolean = false,
    val customSoundFile: String? = null,
    val customDataMap: Map<String, String> = emptyMap(),
)
