/*
 * Turns chat domain events into mobile push notifications and hands them to the APNs or FCM send
 * service based on the platform of each stored push token. Most events cause a silent chat-update
 * push, sent either to every participant's tokens or only to the profiles the event names. A new
 * user message instead builds a NewChatMessageContext once, loading the chat, author, settings,
 * write permissions and unread counts in bulk. Each token then gets either a full new-message push
 * or just a chat update. Every handler ends in send, which groups the finished notifications by
 * send service.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ChatSettingsService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.Profile.Companion.getStatusDependentImageUrl
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserChatUnreadCount
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.teaserMessage
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMarkedAsReadEvent
import de.braretix.chat.business.model.event.ChatMarkedAsUnreadEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatSettingsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.mobile.model.MobileChatType.Companion.toMobileChatType
import de.braretix.chat.mobile.model.MobileImageId.Companion.toMobileImageId
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.mobile.util.encrypt
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.concat
import de.braretix.chat.util.flattenValues
import de.braretix.chat.util.flattenValuesToSet
import de.braretix.chat.util.toCoercedInt

import org.springframework.context.event.EventListener
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service

@Service
class MobilePushNotificationProducer(
    private val mobileApnsSendService: MobilePushNotificationSendService,
    private val mobileFcmSendService: MobilePushNotificationSendService,
    private val mobilePushTokenService: MobilePushTokenService,
    private val chatService: ChatService,
    private val profileService: ProfileService,
    private val chatParticipantService: ChatParticipantService,
    private val chatSettingsService: ChatSettingsService,
    private val chatReadDateService: ChatReadDateService,
    private val internalNotificationService: InternalNotificationService,
    private val authorizationService: AuthorizationService,
    private val resourceBundle: ResourceBundleMessageSource,
) {
    @EventListener
    fun onChatMessageCreatedEvent(event: ChatMessageCreatedEvent) {
        // Only a UserMessage produces visible new-message pushes; system and deleted messages just
        // tell every participant's devices to refresh the chat.
        val message = event.chatMessage
        val pushNotifications = when (message) {
            is UserMessage -> createAllForNewChatMessage(message)
            is SystemMessage, is DeletedMessage -> createAllForChatUpdate(message.chatId)
        }
        send(pushNotifications)
    }

    @EventListener
    fun onChatMessageDeletedEvent(event: ChatMessageDeletedEvent) {
        send(createAllForChatUpdate(event.chat.id))
    }

    @EventListener
    fun onUserMessageUpdatedEvent(event: UserMessageUpdatedEvent) {
        send(createAllForChatUpdate(event.chatId))
    }

    @EventListener
    fun onChatParticipantsChangedEvent(
        event: ChatParticipantsChangedEvent,
    ) {
        val chatId = event.chatId
        // Removed profiles are included so that devices of users who just left the chat still
        // receive an update.
        val affectedProfileIds =
            concat(event.effectiveProfileIdsAdded, event.effectiveProfileIdsRemoved, event.effectiveProfileIdsUpdated)
        send(createAllForChatUpdate(chatId, affectedProfileIds))
    }

    @EventListener
    fun onChatCreatedEvent(event: ChatCreatedEvent) {
        send(createAllForChatUpdate(event.chat.id))
    }

    @EventListener
    fun onChatUpdatedEvent(event: ChatUpdatedEvent) {
        send(createAllForChatUpdate(event.chatId))
    }

    @EventListener
    fun onChatSettingsChangedEvent(event: ChatSettingsChangedEvent) {
        // Settings and read-state changes concern one user only, so just that profile's tokens are
        // notified rather than the whole chat.
        send(createAllForChatUpdate(event.chatId, setOf(event.profileId)))
    }

    @EventListener
    fun onChatMarkedAsReadEvent(event: ChatMarkedAsReadEvent) {
        send(createAllForChatUpdate(event.chatId, setOf(event.profileId)))
    }

    @EventListener
    fun onChatMarkedAsUnreadEvent(event: ChatMarkedAsUnreadEvent) {
        send(createAllForChatUpdate(event.chatId, setOf(event.profileId)))
    }

    /**
     * Groups by send service so each service's sendAll is called at most once per event. For
     * example, three iOS and two Android notifications give one APNs call with three and one FCM
     * call with two; an empty list leads to no call.
     */
    private fun send(pushNotifications: List<MobilePushNotification>) {
        val mobilePushNotificationSendServiceToPushNotifications = pushNotifications.groupBy { pushNotification ->
            when (pushNotification) {
                is MobilePushNotification.Apns -> mobileApnsSendService
                is MobilePushNotification.Fcm -> mobileFcmSendService
            }
        }
        mobilePushNotificationSendServiceToPushNotifications.forEach { (mobilePushNotificationSendService, pushNotifications) ->
            mobilePushNotificationSendService.sendAll(pushNotifications)
        }
    }

    private fun createAllForChatUpdate(
        updatedChatId: ChatId,
        affectedProfileIds: Set<ProfileId>? = null,
    ): List<MobilePushNotification> {
        // A null set means "every participant of the chat", while a given set, even one naming
        // non-participants, replaces that lookup entirely.
        val profileIds: Set<ProfileId> = affectedProfileIds ?: getProfileIdsOfParticipants(updatedChatId).flattenValuesToSet()
        val mobilePushTokens = mobilePushTokenService.findByProfileIds(profileIds)
        // One notification is produced per token, so a user with a phone and a tablet gets two.
        return mobilePushTokens.flattenValues().map { mobilePushToken ->
            createForChatUpdate(mobilePushToken)
        }
    }

    private fun createAllForNewChatMessage(newMessage: UserMessage): List<MobilePushNotification> {
        // The participant-to-profiles map is kept, not just flattened, because the
        // write-permission check in the context takes it per participant.
        val profileIdsOfParticipants = getProfileIdsOfParticipants(newMessage.chatId)
        val profileIds = profileIdsOfParticipants.flattenValuesToSet()

        val mobilePushTokens = mobilePushTokenService.findByProfileIds(profileIds)

        val context = buildNewChatMessageContext(
            newMessage = newMessage,
            pushTokens = mobilePushTokens,
            profileIdsOfParticipants = profileIdsOfParticipants,
        )

        // The decision is made per token, not per user: a user whose iOS token has silenced alerts
        // can still get a full message on an Android token.
        return mobilePushTokens.flattenValues().map { pushToken ->
            if (context.requiresOnlyChatUpdate(pushToken)) {
                createForChatUpdate(pushToken)
            } else {
                createForNewChatMessage(pushToken, context)
            }
        }
    }

    private fun getProfileIdsOfParticipants(chatId: ChatId): Map<ChatParticipant, Set<ProfileId>> =
        chatParticipantService.getProfileIdsOfParticipants(chatId)

    /**
     * A chat update carries only the token, tenant and user, with no message content or counts.
     */
    private fun createForChatUpdate(pushToken: MobilePushToken): MobilePushNotification.ChatUpdate =
        when (pushToken.platform) {
            MobilePlatform.IOS -> MobilePushNotification.ApnsChatUpdate(
                token = MobilePushNotification.Token(pushToken.token),
                tenantId = pushToken.tenantId,
                userId = pushToken.userId,
            )

            MobilePlatform.ANDROID -> MobilePushNotification.FcmChatUpdate(
                token = MobilePushNotification.Token(pushToken.token),
                tenantId = pushToken.tenantId,
                userId = pushToken.userId,
            )
        }

    /**
     * Holds everything needed to build full new-message pushes for one message, loaded once so
     * that per-token building does no further lookups. The maps are keyed by the profile id of the
     * token owner.
     */
    private class NewChatMessageContext(
        val message: UserMessage,
        val chat: Chat,
        val author: Profile,
        val chatSettings: Map<ProfileId, ChatSettings>,
        val isPostMessageAllowed: Map<ProfileId, Boolean>,
        private val unreadCounts: Map<ProfileId, List<UserChatUnreadCount>>,
        private val iosUnreadSocialNotificationCounts: Map<ProfileId, Int>,
    ) {
        /**
         * Lazy without synchronization because a context is used only inside one call; each count
         * map is computed on first access, so e.g. the Android maps are never built when no
         * Android token needs a full push.
         */
        private val androidUnreadChatCounts: Map<ProfileId, Long> by lazy(LazyThreadSafetyMode.NONE) {
            ChatReadDateService.toUnreadChatCounts(unreadCounts, allowSilent = false)
        }
        /**
         * Android counts pass allowSilent = false while the iOS count passes true, so the two
         * platforms can show different numbers for the same user.
         */
        private val androidUnreadMessageCounts: Map<ProfileId, Long> by lazy(LazyThreadSafetyMode.NONE) {
            ChatReadDateService.toUnreadMessageCounts(unreadCounts, allowSilent = false)
        }
        private val iosUnreadMessageCounts: Map<ProfileId, Long> by lazy(LazyThreadSafetyMode.NONE) {
            ChatReadDateService.toUnreadMessageCounts(unreadCounts, allowSilent = true)
        }
        fun androidUnreadMessageCount(userId: ProfileId): Int = androidUnreadMessageCounts.getAsInt(userId)
        fun androidUnreadChatCount(userId: ProfileId): Int = androidUnreadChatCounts.getAsInt(userId)
        fun iosUnreadMessageCount(userId: ProfileId): Int = iosUnreadMessageCounts.getAsInt(userId)
        /**
         * Profiles without any iOS token are not in this map and fall back to 0.
         */
        fun iosUnreadSocialNotificationCount(userId: ProfileId) = iosUnreadSocialNotificationCounts[userId] ?: 0
        /**
         * A missing profile counts as 0, and the Long is coerced into the Int range the
         * notification fields use.
         */
        private fun Map<ProfileId, Long>.getAsInt(userId: ProfileId) = (this[userId] ?: 0L).toCoercedInt()
    }

    private fun buildNewChatMessageContext(
        newMessage: UserMessage,
        pushTokens: Map<ProfileId, List<MobilePushToken>>,
        profileIdsOfParticipants: Map<ChatParticipant, Set<ProfileId>>,
    ): NewChatMessageContext {
        // Only profiles that own at least one push token are looked up, so participants without
        // devices cost no unread-count or settings queries.
        val allProfileIds = pushTokens.keys
        // Social notification counts are needed only for iOS pushes, so they are fetched just for
        // profiles with an iOS token.
        val iOSProfileIds = pushTokens.filterValues { tokens -> tokens.any { it.platform == MobilePlatform.IOS } }.keys
        val unreadCounts = chatReadDateService.getUnreadCountsForUsers(allProfileIds)
        val iosUnreadSocialNotificationCounts = internalNotificationService.getUnreadSocialNotificationCounts(iOSProfileIds)
        return NewChatMessageContext(
            message = newMessage,
            chat = chatService.getById(newMessage.chatId),
            author = profileService.getById(newMessage.author),
            chatSettings = chatSettingsService.getSettingsForChat(newMessage.chatId, allProfileIds),
            isPostMessageAllowed = authorizationService.havePermission(profileIdsOfParticipants, PermissionType.WRITER),
            unreadCounts = unreadCounts,
            iosUnreadSocialNotificationCounts = iosUnreadSocialNotificationCounts,
        )
    }

    // The author, users who muted the chat and iOS tokens with silenced alerts only get a chat update.
    private fun NewChatMessageContext.requiresOnlyChatUpdate(pushToken: MobilePushToken): Boolean {
        val userId = pushToken.userId
        // Since && binds tighter than ||, the iOS silence flag only matters for iOS tokens; an
        // Android token with iosSilenceAlerts set still gets the full message unless its owner is
        // the author or muted the chat.
        return author.id == userId ||
            chatSettings[userId]?.muted == true ||
            pushToken.platform == MobilePlatform.IOS && pushToken.iosSilenceAlerts
    }

    private fun createForNewChatMessage(
        pushToken: MobilePushToken,
        context: NewChatMessageContext,
    ): MobilePushNotification.NewChatMessage =
        when (pushToken.platform) {
            MobilePlatform.IOS -> createForNewChatMessageApns(pushToken, context)
            // Android payloads carry only counts; the chat and message details travel only in the
            // iOS payload.
            MobilePlatform.ANDROID -> MobilePushNotification.FcmNewChatMessage(
                token = MobilePushNotification.Token(pushToken.token),
                tenantId = pushToken.tenantId,
                userId = pushToken.userId,
                unreadMessageCount = context.androidUnreadMessageCount(pushToken.userId),
                unreadChatCount = context.androidUnreadChatCount(pushToken.userId),
            )
        }

    private fun createForNewChatMessageApns(
        pushToken: MobilePushToken,
        context: NewChatMessageContext,
    ): MobilePushNotification.ApnsNewChatMessage {
        val chat = context.chat
        // The body is the message teaser and the title falls back to the author's full name, so
        // for a one-on-one chat the title reads as the sender.
        val apnsNewChatMessage = MobilePushNotification.ApnsNewChatMessage(
            token = MobilePushNotification.Token(pushToken.token),
            tenantId = pushToken.tenantId,
            userId = pushToken.userId,
            authorUserId = context.author.id,
            authorImageId = context.author.getStatusDependentImageUrl().toMobileImageId(),
            chatId = context.message.chatId,
            chatType = chat.toMobileChatType(),
            chatMessageId = context.message.id,
            chatMessageDate = context.message.createdAt,
            title = chat.multiUserChatTitleOrNull() ?: context.author.fullName,
            body = context.message.teaserMessage(true),
            unreadMessageCount = context.iosUnreadMessageCount(pushToken.userId),
            unreadSocialNotificationCount = context.iosUnreadSocialNotificationCount(pushToken.userId),
            isPostMessageAllowed = context.isPostMessageAllowed.getValue(pushToken.userId)
        )
        val publicKey = pushToken.publicKey
        // Tokens without a public key receive the payload unencrypted.
        if (publicKey == null) {
            return apnsNewChatMessage
        }
        // Encryption takes the token's locale and the message source, so locale-dependent text is
        // resolved per device at this step.
        return apnsNewChatMessage.encrypt(publicKey, resourceBundle, pushToken.locale)
    }

    companion object {
        /**
         * One-on-one chats have no title, so the push shows the sender name as title instead.
         */
        private fun Chat.multiUserChatTitleOrNull(): String? =
            when (this) {
                is MultiUserChat -> title
                is OneOnOneChat -> null
            }
    }
}
