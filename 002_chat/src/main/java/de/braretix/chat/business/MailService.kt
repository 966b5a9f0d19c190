package de.braretix.chat.business

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.MailSettingsRepository
import de.braretix.notificationclient.NotificationProducer
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType
import java.time.Clock
import java.time.Instant
import java.util.Locale
import org.slf4j.LoggerFactory
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service

/**
 * Tells profiles with mail delivery on about their unread chats: one notification mail (without
 * push) per profile, sent through the notification service. A chat is mentioned only when it got a
 * new message since the last mail to the profile, so the same unread messages are mailed once.
 */
@Service
class MailService(
    private val mailSettingsRepository: MailSettingsRepository,
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatReadDateService: ChatReadDateService,
    private val chatSettingsService: ChatSettingsService,
    private val notificationProducer: NotificationProducer,
    private val resourceBundle: ResourceBundleMessageSource,
    private val clock: Clock,
) {
    private val appId = "chat"

    /**
     * Every localized title and text is built for these locales; the German one is the default.
     */
    private val locales = listOf(Locale.GERMAN, Locale.ENGLISH)

    /**
     * Returns the number of mails sent. A failure for one profile is logged and does not stop the
     * others.
     */
    fun sendUnreadChatMails(): Int {
        val now = clock.instant()
        var sentMails = 0
        mailSettingsRepository.findByMailDeliveryEnabledTrue().forEach { settings ->
            try {
                val profileId = ProfileId.fromCanonicalId(settings.profileId)
                if (sendUnreadChatMail(profileId, settings.lastMailDeliveryDate ?: Instant.EPOCH)) {
                    settings.lastMailDeliveryDate = now
                    mailSettingsRepository.save(settings)
                    sentMails++
                }
            } catch (e: RuntimeException) {
                LOG.error("Could not send the unread chat mail to {}", settings.profileId, e)
            }
        }
        return sentMails
    }

    /**
     * Returns whether a mail was sent, i.e. whether the profile has unread, not muted chats with
     * messages newer than lastMailDeliveryDate.
     */
    private fun sendUnreadChatMail(profileId: ProfileId, lastMailDeliveryDate: Instant): Boolean {
        val chatIds = chatParticipantService.findChatIdsOfProfile(profileId)
        val mutedChatIds = chatSettingsService.getSettings(profileId, chatIds).filterValues { it.muted }.keys
        val unreadData = chatReadDateService.getReadData(profileId, chatIds - mutedChatIds)
            .filterValues { it.unreadCount > 0 }
        val chats = chatService.findByIds(unreadData.keys).values.filter { it.sortDate > lastMailDeliveryDate }
        if (chats.isEmpty()) {
            return false
        }
        val partners = chatParticipantService.getDirectChatPartnersForProfile(
            chats.filterIsInstance<OneOnOneChat>().mapTo(LinkedHashSet()) { it.id },
            profileId,
        )
        chats.groupBy { it.tenantId }.forEach { (tenantId, tenantChats) ->
            val unreadMessageCount = tenantChats.sumOf { unreadData.getValue(it.id).unreadCount }
            val mentioned = tenantChats.any { unreadData.getValue(it.id).amIMentioned }
            val titles = tenantChats.sortedByDescending { it.sortDate }.map { it.titleFor(partners) }
            val localizedTitle = locales.associateWith {
                resourceBundle.getMessage("chat.mailService.unreadChatsTitle", emptyArray(), "Unread chat messages", it)
                    ?: "Unread chat messages"
            }
            val localizedText = locales.associateWith {
                resourceBundle.getMessage(
                    "chat.mailService.unreadChatsText",
                    arrayOf(unreadMessageCount, tenantChats.size),
                    "You have $unreadMessageCount unread messages in ${tenantChats.size} chats.",
                    it,
                ) ?: "You have $unreadMessageCount unread messages in ${tenantChats.size} chats."
            }
            val notification = Notification.builder(
                tenantId.value,
                appId,
                localizedTitle.getValue(Locale.GERMAN),
                localizedText.getValue(Locale.GERMAN),
                // The notification client knows no type for chat messages; mentions are the
                // direct case, other messages reach the profile like postings it is subscribed to.
                if (mentioned) NotificationType.POSTING_WITH_MENTION else NotificationType.POSTING_ON_SUBSCRIPTION,
            )
                .withLocalizedTitle(localizedTitle)
                .withLocalizedText(localizedText)
                .withDefaultSecondaryText(titles.joinToString())
                .withDefaultMailContainerName(appId)
                .withTimestamp(tenantChats.maxOf { it.sortDate })
                .withReceivers(setOf(profileId.toCanonicalId()))
                .withPayload(appId)
                .withWithoutPush(true)
                .build()
            notificationProducer.dispatchNotification(notification)
        }
        return true
    }

    private fun Chat.titleFor(partners: Map<ChatId, Profile>): String = when (this) {
        is MultiUserChat -> title
        is OneOnOneChat -> partners[id]?.fullName.orEmpty()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(MailService::class.java)
    }
}
