/*
 * Turns a chat-deletion event into one localized push notification for the chat's participants.
 * The listener looks up the deleting profile, collects the participant ids and resolves the German
 * and English titles. It then picks a branch by chat type to build the localized text and a title.
 * Both branches hand everything to sendNotifications, which builds a single Notification and
 * dispatches it. The deleter is always passed as an excluded receiver, even though their id may
 * also be among the receivers.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ChatMarkedForDeletionEvent
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.TenantId
import de.braretix.notificationclient.NotificationProducer
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType
import org.springframework.context.event.EventListener
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service
import java.util.Locale

@Service
class NotificationService(
    private val resourceBundle: ResourceBundleMessageSource,
    private val notificationProducer: NotificationProducer,
    private val profileService: ProfileService
) {

    private val appId = "chat"
    /**
     * These locales drive every title and text map built here; German must stay in the list,
     * because sendNotifications reads the German text with getValue, which throws if the key is
     * absent.
     */
    private val locales = listOf(Locale.GERMAN, Locale.ENGLISH)

    @EventListener
    fun onChatMarkedForDeletion(event: ChatMarkedForDeletionEvent) {
        val deletedBy = profileService.getById(event.deletedBy)

        // Converting to a set drops duplicate participant ids, so each receiver is listed once.
        val participants = event.participants.map { it.participantId }.toSet()

        val localeNotificationTitle = locales.associateWith {
            resourceBundle.getMessage("chat.notificationService.chatDeletedTitle", emptyArray(), it)
        }

        // This when is a statement without an else, so a chat of any other type matches no branch
        // and no notification is sent.
        when (event.chat) {
            is MultiUserChat ->
                multiUserChatDeleted(event.chat, deletedBy, participants, localeNotificationTitle)
            is OneOnOneChat ->
                oneOnOneChatDeleted(event.chat.tenantId, deletedBy, participants, localeNotificationTitle)
        }
    }

    private fun oneOnOneChatDeleted(
        tenantId: TenantId,
        deletedBy: Profile,
        receiverIds: Set<ParticipantId>,
        localeNotificationTitle: Map<Locale, String>
    ) {
        // A one-on-one chat has no title, so the deleter's full name fills both message arguments
        // and is also used as the notification title.
        val localText = locales.associateWith {
            resourceBundle.getMessage(
                "chat.notificationService.chatDeletedText",
                arrayOf(deletedBy.fullName, deletedBy.fullName),
                it
            )
        }

        sendNotifications(
            tenantId,
            deletedBy.fullName,
            receiverIds,
            setOf(deletedBy.id),
            NotificationType.CONVERSATION_DELETED,
            localText,
            localeNotificationTitle
        )
    }

    private fun multiUserChatDeleted(
        chat: MultiUserChat,
        deletedBy: Profile,
        receiverIds: Set<ParticipantId>,
        localeNotificationTitle: Map<Locale, String>
    ) {
        // Same message key as the one-on-one case, but the arguments are the chat title followed
        // by the deleter's name, and the chat title becomes the notification title.
        val localText = locales.associateWith {
            resourceBundle.getMessage(
                "chat.notificationService.chatDeletedText",
                arrayOf(chat.title, deletedBy.fullName),
                it
            )
        }

        sendNotifications(
            chat.tenantId,
            chat.title,
            receiverIds,
            setOf(deletedBy.id),
            NotificationType.CONVERSATION_DELETED,
            localText,
            localeNotificationTitle
        )
    }

    private fun sendNotifications(
        tenantId: TenantId,
        title: String,
        receiverIds: Set<ParticipantId>,
        excludedReceiverIds: Set<ParticipantId>,
        notificationType: NotificationType,
        localText: Map<Locale, String>,
        localTitle: Map<Locale, String>
    ) {
        // With no receivers, the method returns before building anything, so the producer is never
        // called.
        if (receiverIds.isEmpty()) {
            return
        }

        // The German text is the base text, and the full title and text maps are attached as
        // localized variants. Ids are turned into canonical strings inside LinkedHashSets, which
        // keep the iteration order of the input sets.
        val notification = Notification.builder(
            tenantId.value,
            appId,
            title,
            localText.getValue(Locale.GERMAN),
            notificationType
        )
            .withLocalizedTitle(localTitle)
            .withLocalizedText(localText)
            .withReceivers(receiverIds.mapTo(LinkedHashSet(), ParticipantId::toCanonicalId))
            .withExcludedReceivers(excludedReceiverIds.mapTo(LinkedHashSet(), ParticipantId::toCanonicalId))
            .withPayload(appId)
            .build()

        notificationProducer.dispatchNotification(notification)
    }
}
