/*
 * Models the push notifications sent to mobile devices, split by platform (Apns for iOS, Fcm for
 * Android) and by kind (a bare ChatUpdate or a NewChatMessage). Each new-message class can shrink
 * to the same platform's ChatUpdate, carrying over only id, token, tenantId and userId.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatProfileId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import java.time.Instant
import java.util.UUID
import kotlin.jvm.JvmInline

sealed interface MobilePushNotification {
    val id: Id
    val token: Token
    /**
     * Nullable here, but every concrete class below overrides it with a non-null TenantId.
     */
    val tenantId: TenantId?
    val userId: ProfileId

    /**
     * With no argument, each construction draws a fresh random UUID, so two notifications share an
     * id only when one is passed explicitly.
     */
    @JvmInline
    value class Id(val value: UUID = UUID.randomUUID())

    @JvmInline
    value class Token(val value: String)

    sealed interface ChatUpdate : MobilePushNotification
    sealed interface NewChatMessage : MobilePushNotification {
        /**
         * The result keeps the routing fields and drops all message-specific data.
         */
        fun toChatUpdate(): ChatUpdate
    }

    sealed interface Fcm : MobilePushNotification {
    }

    sealed interface Apns : MobilePushNotification {
    }

    // iOS APNS messages
    data class ApnsChatUpdate(
        override val id: Id = Id(),
        override val token: Token,
        override val tenantId: TenantId,
        override val userId: ProfileId,
    ) : Apns, ChatUpdate

    data class ApnsNewChatMessage(
        override val id: Id = Id(),
        override val token: Token,
        override val tenantId: TenantId,
        override val userId: ProfileId,
        val authorUserId: ProfileId,
        val authorImageId: MobileImageId,
        val chatId: ChatId,
        val chatType: MobileChatType,
        val chatMessageId: ChatMessageId,
        val chatMessageDate: Instant,
        val title: String,
        val body: String,
        val encryptedContent: ApnsEncryptedContent? = null,
        val unreadMessageCount: Int,
        val unreadSocialNotificationCount: Int,
        val isPostMessageAllowed: Boolean,
    ) : Apns, NewChatMessage {
        /**
         * Passes the same id, so the derived update and this message share one identity.
         */
        override fun toChatUpdate(): ChatUpdate = ApnsChatUpdate(id, token, tenantId, userId)
        /**
         * Pairs the chat with the recipient (userId), not with authorUserId.
         */
        val chatProfileId
            get() = ChatProfileId(chatId, userId)
    }

    /**
     * subtitle is the only field that may be null.
     */
    data class ApnsEncryptedContent(
        val title: String,
        val subtitle: String?,
        val body: String,
        val encapsulatedKey: String,
    )

    // Android FCM messages
    data class FcmChatUpdate(
        override val id: Id = Id(),
        override val token: Token,
        override val tenantId: TenantId,
        override val userId: ProfileId,
    ) : Fcm, ChatUpdate

    data class FcmNewChatMessage(
        override val id: Id = Id(),
        override val token: Token,
        override val tenantId: TenantId,
        override val userId: ProfileId,
        val unreadMessageCount: Int,
        val unreadChatCount: Int,
    ) : Fcm, NewChatMessage {
        /**
         * The unread counts are lost in the conversion.
         */
        override fun toChatUpdate(): ChatUpdate = FcmChatUpdate(id, token, tenantId, userId)
    }
}
