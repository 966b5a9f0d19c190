/*
 * Converts the chat service's mobile push models into the push client's APNS and FCM request
 * models, and converts client error and result types back. A notification enters through
 * toJunoPushNotification, which picks the APNS or FCM converter by subtype. The new-message
 * converters then call a private builder that flattens IDs and counters into a string-only custom
 * data map under the fixed keys below. No mutable state is shared: every function is a pure
 * mapping over its receiver and arguments.
 */
package de.braretix.chat.mobile.util

import de.braretix.chat.exception.JunoLoginException
import de.braretix.chat.mobile.model.MobileChatType
import de.braretix.chat.mobile.model.MobileImageId
import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import de.braretix.pushnotification.client.model.ApnsPushNotification
import de.braretix.pushnotification.client.model.FcmPushNotification
import de.braretix.pushnotification.client.model.PushNotificationResult
import de.braretix.pushnotification.client.model.PushNotificationResults
import de.braretix.pushnotification.client.model.error.ErrorCode
import de.braretix.pushnotification.client.model.error.ErrorResponse

/**
 * Type strings sent as the client's type field. Chat updates carry only id, token, type and app
 * bundle, while new-message notifications carry content and counters.
 */
private const val TYPE_CHAT_UPDATE = "CHAT_UPDATES"
private const val TYPE_NEW_CHAT_MESSAGE = "NEW_CHAT_MESSAGE"

/**
 * Custom data keys for the receiving app: the APNS map uses every key except the two unread count
 * keys below this one, and the FCM map uses only those two.
 */
private const val DATA_KEY_CHAT_ID = "jucoConversationId"
private const val DATA_KEY_CHAT_MESSAGE_ID = "jucoChatMessageId"
private const val DATA_KEY_CHAT_TYPE = "chatType"
private const val DATA_KEY_UNREAD_CHAT_COUNT = "unreadConversations"
private const val DATA_KEY_UNREAD_MESSAGE_COUNT = "unreadMessages"
private const val DATA_KEY_UNREAD_CHAT_NOTIFICATION_COUNT = "unreadChatNotificationCount"
private const val DATA_KEY_UNREAD_SOCIAL_NOTIFICATION_COUNT = "unreadSocialNotificationCount"
private const val DATA_KEY_AUTHOR_USER_ID = "authorUserId"
private const val DATA_KEY_AUTHOR_IMAGE_ID = "authorImageId"
private const val DATA_KEY_ENCRYPTED_TITLE = "encryptedTitle"
private const val DATA_KEY_ENCRYPTED_SUBTITLE = "encryptedSubtitle"
private const val DATA_KEY_ENCRYPTED_BODY = "encryptedBody"
private const val DATA_KEY_ENCRYPTION_KEY = "encryptionKey"

/**
 * Chosen by isPostMessageAllowed, so the category tells the receiving app whether the message may
 * offer in-notification replying.
 */
private const val APNS_CHAT_MESSAGE_INTERACTIVE_CATEGORY = "NEW_CHAT_MESSAGE_INTERACTIVE"
private const val APNS_CHAT_MESSAGE_NON_INTERACTIVE_CATEGORY = "NEW_CHAT_MESSAGE_NON_INTERACTIVE"
private const val APNS_CUSTOM_SOUND_FILE = "Push Connect.wav"

/**
 * Returns a mapping from all [MobilePushNotification.Id] to the specified [result].
 */
fun List<MobilePushNotification.Id>.toPushNotificationResults(
    result: PushNotificationResult
): PushNotificationResults {
    // associate keeps the last entry per key, so duplicate IDs collapse while totalNumber still
    // counts them: [a, a, b] gives two result entries but a totalNumber of 3.
    return PushNotificationResults(
        results = this.associate { it.value to result },
        totalNumber = size
    )
}

/**
 * Converts a Juno [ErrorResponse] into a [JunoLoginException].
 */
fun ErrorResponse.toJunoLoginException(): JunoLoginException {
    // Both license errors keep their meaning, and INTERNAL is reported as OTHER.
    return JunoLoginException(
        errorCode = when (code) {
            ErrorCode.LICENSE_INVALID -> JunoLoginException.ErrorCode.LICENSE_INVALID
            ErrorCode.LICENSE_EXPIRED -> JunoLoginException.ErrorCode.LICENSE_EXPIRED
            ErrorCode.INTERNAL -> JunoLoginException.ErrorCode.OTHER
        }
    )
}

/**
 * Converts a [de.braretix.chat.mobile.model.MobilePushNotification] into the model used
 * by the push notification client.
 */
fun MobilePushNotification.toJunoPushNotification(): Any {
    // Typed as Any because the two client models are returned without a shared supertype; the when
    // has no else branch, so it must cover every subtype of MobilePushNotification.
    return when (this) {
        is MobilePushNotification.Apns -> toApnsPushNotification()
        is MobilePushNotification.Fcm -> toFcmPushNotification()
    }
}

/**
 * Converts a [de.braretix.chat.mobile.model.MobilePushNotification.Apns] into the model used
 * by the push notification client.
 */
fun MobilePushNotification.Apns.toApnsPushNotification(): ApnsPushNotification {
    return when (this) {
        is MobilePushNotification.ApnsChatUpdate -> {
            ApnsPushNotification(
                id = id.value,
                token = token.value,
                type = TYPE_CHAT_UPDATE,
                appBundle = tenantId.toCanonicalId(),
                canClearBadge = true,
            )
        }

        is MobilePushNotification.ApnsNewChatMessage -> {
            // For a new message the badge combines message and social counts: 3 unread messages
            // and 2 social notifications give a badge of 5, while the custom data sends the 3 and
            // the 2 separately.
            ApnsPushNotification(
                id = id.value,
                token = token.value,
                type = TYPE_NEW_CHAT_MESSAGE,
                appBundle = tenantId.toCanonicalId(),
                pushTitle = title,
                pushBody = body,
                badgeNumber = unreadMessageCount + unreadSocialNotificationCount,
                chatId = chatId.toCanonicalId(),
                category = when (isPostMessageAllowed) {
                    true -> APNS_CHAT_MESSAGE_INTERACTIVE_CATEGORY
                    else -> APNS_CHAT_MESSAGE_NON_INTERACTIVE_CATEGORY
                },
                canClearBadge = true,
                isContentAvailable = encryptedContent != null,
                shouldFilterContent = true,
                customSoundFile = APNS_CUSTOM_SOUND_FILE,
                customDataMap = apnsCustomDataMapOf(
                    chatId = chatId,
                    chatType = chatType,
                    chatMessageId = chatMessageId,
                    authorUserId = authorUserId,
                    authorImageId = authorImageId,
                    unreadChatNotificationCount = unreadMessageCount,
                    unreadSocialNotificationCount = unreadSocialNotificationCount,
                    encryptedContent = encryptedContent,
                )
            )
        }
    }
}

/**
 * Converts a [de.braretix.chat.mobile.model.MobilePushNotification.Fcm] into the model used
 * by the push notification client.
 */
fun MobilePushNotification.Fcm.toFcmPushNotification(): FcmPushNotification {
    return when (this) {
        is MobilePushNotification.FcmChatUpdate -> {
            FcmPushNotification(
                id = id.value,
                token = token.value,
                type = TYPE_CHAT_UPDATE,
                appBundle = tenantId.toCanonicalId(),
            )
        }

        is MobilePushNotification.FcmNewChatMessage -> {
            // Unlike APNS, FCM carries only unreadMessageCount as its notification count, leaving
            // out social notifications, and sends no title, body or chat IDs.
            FcmPushNotification(
                id = id.value,
                token = token.value,
                type = TYPE_NEW_CHAT_MESSAGE,
                appBundle = tenantId.toCanonicalId(),
                notificationCount = unreadMessageCount,
                customData = fcmCustomDataMapOf(
                    unreadChatCount = unreadChatCount,
                    unreadMessageCount = unreadMessageCount,
                ),
            )
        }
    }
}

/**
 * Builds the custom data map to be included as custom data in Firebase push notifications.
 */
private fun fcmCustomDataMapOf(
    unreadChatCount: Int,
    unreadMessageCount: Int,
): Map<String, String> {
    // Integers are converted to strings because the client's custom data map accepts only String
    // values.
    return buildMap {
        put(DATA_KEY_UNREAD_CHAT_COUNT, unreadChatCount.toString())
        put(DATA_KEY_UNREAD_MESSAGE_COUNT, unreadMessageCount.toString())
    }
}

/**
 * Builds the custom data map to be included as custom data in Apple push notifications.
 */
private fun apnsCustomDataMapOf(
    chatId: ChatId,
    chatType: MobileChatType,
    chatMessageId: ChatMessageId,
    authorUserId: ProfileId,
    authorImageId: MobileImageId,
    unreadChatNotificationCount: Int,
    unreadSocialNotificationCount: Int,
    encryptedContent: MobilePushNotification.ApnsEncryptedContent?,
): Map<String, String> {
    // IDs are written in canonical form and the chat type by its enum name, so renaming a
    // MobileChatType constant changes the value the app receives.
    return buildMap {
        put(DATA_KEY_CHAT_ID, chatId.toCanonicalId())
        put(DATA_KEY_CHAT_TYPE, chatType.name)
        put(DATA_KEY_CHAT_MESSAGE_ID, chatMessageId.toCanonicalId())
        put(DATA_KEY_AUTHOR_USER_ID, authorUserId.toCanonicalId())
        put(DATA_KEY_AUTHOR_IMAGE_ID, authorImageId.id)
        // This key receives the caller's unreadMessageCount, passed in as
        // unreadChatNotificationCount.
        put(DATA_KEY_UNREAD_CHAT_NOTIFICATION_COUNT, unreadChatNotificationCount.toString())
        put(DATA_KEY_UNREAD_SOCIAL_NOTIFICATION_COUNT, unreadSocialNotificationCount.toString())
        // Encrypted fields are written all together or not at all. The key travels alongside so
        // the app can decrypt the three ciphertexts.
        if (encryptedContent != null) {
            put(DATA_KEY_ENCRYPTED_TITLE, encryptedContent.title)
            // A null subtitle leaves its key out entirely rather than writing an empty value, so
            // the app must treat a missing key as having no subtitle.
            encryptedContent.subtitle?.let { put(DATA_KEY_ENCRYPTED_SUBTITLE, it) }
            put(DATA_KEY_ENCRYPTED_BODY, encryptedContent.body)
            put(DATA_KEY_ENCRYPTION_KEY, encryptedContent.encapsulatedKey)
        }
    }
}
