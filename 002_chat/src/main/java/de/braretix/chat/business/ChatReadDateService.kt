package de.braretix.chat.business

import de.braretix.chat.business.model.ChatReadDate
import de.braretix.chat.business.model.UserChatUnreadCount
import de.braretix.chat.business.model.event.ChatMarkedAsReadEvent
import de.braretix.chat.business.model.event.ChatMarkedAsUnreadEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatReadDate
import de.braretix.chat.persistence.model.DbChatReadDate.Companion.toChatReadDate
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.mapToSet
import java.time.Clock
import java.time.Instant
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Read state of chats per profile. A user message of another author created after the read date
 * of the profile is unread; without a read date every such message is.
 */
@Service
class ChatReadDateService(
    private val chatReadDateRepository: ChatReadDateRepository,
    private val chatParticipantService: ChatParticipantService,
    private val chatSettingsService: ChatSettingsService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {
    /**
     * Read state of one chat for one profile. readDate is null while the profile never read the
     * chat; amIMentioned tells whether an unread message mentions the profile.
     */
    data class ChatReadData(
        val readDate: Instant?,
        val markedAsUnread: Boolean,
        val unreadCount: Long,
        val amIMentioned: Boolean,
    )

    /**
     * Read state of each of the chats for the profile; every given chat has an entry.
     */
    fun getReadData(profileId: ProfileId, chatIds: Set<ChatId>): Map<ChatId, ChatReadData> {
        val canonicalProfileId = profileId.toCanonicalId()
        val chatUuids = chatIds.map { it.value }
        val readDates = chatReadDateRepository.findByProfileIdAndChatIds(canonicalProfileId, chatUuids)
        val unreadCounts = chatReadDateRepository.countUnreadMessagesByChatIds(canonicalProfileId, chatUuids)
        val mentionedChatIds = chatReadDateRepository.findChatIdsWithUnreadMentionOf(canonicalProfileId, chatUuids)
        return chatIds.associateWith { chatId ->
            val readDate = readDates[chatId.value]
            ChatReadData(
                readDate = readDate?.readDate,
                markedAsUnread = readDate?.markedAsUnread ?: false,
                unreadCount = unreadCounts[chatId.value] ?: 0L,
                amIMentioned = chatId.value in mentionedChatIds,
            )
        }
    }

    fun getReadDate(profileId: ProfileId, chatId: ChatId): Instant? =
        chatReadDateRepository.findById(DbChatProfileId(chatId, profileId)).map { it.readDate }.orElse(null)

    /**
     * Sets the read date, never into the future and never back behind the stored one, and clears
     * the unread mark. Returns what is stored.
     */
    @Transactional
    fun markAsRead(chatId: ChatId, profileId: ProfileId, readDate: Instant): ChatReadDate {
        val now = clock.instant()
        val requestedReadDate = minOf(readDate, now)
        val dbReadDate = chatReadDateRepository.findById(DbChatProfileId(chatId, profileId))
            .map { it.apply { this.readDate = maxOf(this.readDate, requestedReadDate); markedAsUnread = false } }
            .orElseGet { DbChatReadDate(chatId.value, profileId.toCanonicalId(), requestedReadDate, false) }
            .also { it.updatedAt = now }
        val saved = chatReadDateRepository.save(dbReadDate).toChatReadDate()
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMarkedAsReadEvent(this, chatId, profileId, saved.readDate))
        }
        return saved
    }

    /**
     * Marks the chat as unread by hand; the read date stays.
     */
    @Transactional
    fun markAsUnread(chatId: ChatId, profileId: ProfileId): ChatReadDate {
        val dbReadDate = chatReadDateRepository.findById(DbChatProfileId(chatId, profileId))
            .map { it.apply { markedAsUnread = true } }
            .orElseGet { DbChatReadDate(chatId.value, profileId.toCanonicalId(), Instant.EPOCH, true) }
            .also { it.updatedAt = clock.instant() }
        val saved = chatReadDateRepository.save(dbReadDate).toChatReadDate()
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMarkedAsUnreadEvent(this, chatId, profileId))
        }
        return saved
    }

    /**
     * Unread messages of the profile in all the chats together.
     */
    fun getUnreadMessageCount(chatIds: Set<ChatId>, profileId: ProfileId): Int =
        getReadData(profileId, chatIds).values.sumOf { it.unreadCount }.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /**
     * Chats among those of the participants whose read state for the profile changed after since.
     */
    fun findChatIdsWithUpdatedReadDateSince(
        participantIds: Set<ParticipantId>,
        since: Instant,
        profileId: ProfileId,
    ): Set<ChatId> =
        participantIds.map { it.toCanonicalId() }.chunked(CHUNK_SIZE)
            .flatMap { chatReadDateRepository.findChatIdsWithReadDateUpdatedSince(profileId.toCanonicalId(), it, since) }
            .mapToSet { ChatId(it) }

    /**
     * For each profile the unread state of every chat it takes part in; chats the profile muted
     * are silent.
     */
    fun getUnreadCountsForUsers(profileIds: Set<ProfileId>): Map<ProfileId, List<UserChatUnreadCount>> =
        profileIds.associateWith { profileId ->
            val chatIds = chatParticipantService.findChatIdsOfProfile(profileId)
            val settings = chatSettingsService.getSettings(profileId, chatIds)
            getReadData(profileId, chatIds).map { (chatId, readData) ->
                UserChatUnreadCount(
                    chatId = chatId,
                    unreadCount = readData.unreadCount,
                    markedAsUnread = readData.markedAsUnread,
                    silent = settings[chatId]?.muted ?: false,
                )
            }
        }

    companion object {
        /**
         * Most entries in one WHERE-IN clause.
         */
        private const val CHUNK_SIZE = 1000

        /**
         * Number of chats with unread messages (or marked as unread) per profile; silent chats
         * count only if allowSilent.
         */
        fun toUnreadChatCounts(
            unreadCounts: Map<ProfileId, List<UserChatUnreadCount>>,
            allowSilent: Boolean,
        ): Map<ProfileId, Long> =
            unreadCounts.mapValues { (_, counts) ->
                counts.count { (allowSilent || !it.silent) && (it.unreadCount > 0 || it.markedAsUnread) }.toLong()
            }

        /**
         * Number of unread messages per profile, a chat marked as unread counting at least one;
         * silent chats count only if allowSilent.
         */
        fun toUnreadMessageCounts(
            unreadCounts: Map<ProfileId, List<UserChatUnreadCount>>,
            allowSilent: Boolean,
        ): Map<ProfileId, Long> =
            unreadCounts.mapValues { (_, counts) ->
                counts.filter { allowSilent || !it.silent }
                    .sumOf { if (it.markedAsUnread) maxOf(it.unreadCount, 1L) else it.unreadCount }
            }
    }
}
