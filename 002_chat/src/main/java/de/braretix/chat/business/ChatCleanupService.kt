/*
 * Deletes chats whose deletion entry was created before a cutoff, together with chats that the
 * participant repository reports as orphaned with a sync date before that cutoff. The hourly job
 * turns the configured cleanupAfter into a cutoff and passes it to cleanupChats. cleanupChats
 * merges both id sets, deletes the rows of every dependent table and then the chat rows.
 * Permission removal and the ChatsDeletedEvent are deferred until the transaction commits, so
 * nothing outside the database reacts to a deletion that a rollback would undo.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.config.ChatConfigProperties
import de.braretix.chat.model.ChatId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatMessageAttachmentRepository
import de.braretix.chat.persistence.ChatMessageReactionRepository
import de.braretix.chat.persistence.ChatMessageRepository
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.ChatSettingsRepository
import de.braretix.chat.persistence.PersonMentionRepository
import de.braretix.chat.persistence.PinnedChatMessageRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.util.TransactionUtils
import org.slf4j.LoggerFactory
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.context.ApplicationEventPublisher
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Clock
import java.time.Instant
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

@Service
@RefreshScope
class ChatCleanupService(
    private val chatParticipantRepository: ChatParticipantRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
    private val chatRepository: ChatRepository,
    private val chatMessageReactionRepository: ChatMessageReactionRepository,
    private val chatReadDateRepository: ChatReadDateRepository,
    private val chatMessageRepository: ChatMessageRepository,
    private val personMentionRepository: PersonMentionRepository,
    private val chatMessageAttachmentRepository: ChatMessageAttachmentRepository,
    private val pinnedChatMessageRepository: PinnedChatMessageRepository,
    private val chatSettingsRepository: ChatSettingsRepository,
    private val chatRemovedParticipantProfileForSyncRepository: RemovedParticipantProfileForSyncRepository,
    private val permissionService: PermissionService,
    private val transactionUtils: TransactionUtils,
    private val chatConfigProperties: ChatConfigProperties,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val clock: Clock
) {

    /**
     * Runs every 60 minutes, the first time one minute after startup. All deletes of one run share
     * this transaction, so a failing delete rolls back the whole run.
     */
    @Scheduled(fixedRate = 60, initialDelay = 1, timeUnit = TimeUnit.MINUTES)
    @Transactional
    fun startChatCleanup() {
        // Duration to whole seconds, truncated: 30 days gives 2592000, while a zero, negative or
        // sub-second duration gives 0 or less and switches the job off.
        val abandonedForSeconds = TimeUnit.SECONDS.convert(chatConfigProperties.cleanupAfter)
        if (abandonedForSeconds > 0) {
            LOG.info("Starting chat cleanup job with 'abandonedForSeconds = {}'...", abandonedForSeconds)
            // With 30 days configured and a run at noon, the cutoff is noon 30 days earlier; only
            // entries older than that are cleaned up.
            val abandonedBefore = clock.instant().minusSeconds(abandonedForSeconds)
            cleanupChats(abandonedBefore)
            LOG.info("Chat cleanup job finished.")
        } else {
            LOG.info("Cleanup of chats is deactivated via Superoperty")
        }
    }

    fun cleanupChats(abandonedBefore: Instant) {
        // The LinkedHashSet drops duplicate chat ids and keeps the order of the repository's
        // result.
        val deletedChats = chatDeletionRepository.findByCreatedAtBefore(abandonedBefore)
            .mapTo(LinkedHashSet()) { it.chatId }
        val orphanedChats = chatParticipantRepository.findOrphanedChatsWithSyncDateBefore(abandonedBefore).toSet()
        // orphaned chats that already have a deletion entry are left to the deletion based cleanup
        val undeletedOrphanedChats = orphanedChats - chatDeletionRepository
            .findByChatIds(orphanedChats)
            .map { it.chatId }
            .toSet()
        // Example: an orphan whose deletion entry is two days old is in neither set and waits
        // until that entry passes the cutoff. An orphan without any entry is cleaned up now, and
        // an old deleted chat is cleaned up through the first set.
        val chatIdsToCleanup = deletedChats + undeletedOrphanedChats
        if (deletedChats.isNotEmpty()) {
            LOG.info("Cleaning up deleted chats: #{}", deletedChats.size)
        }
        if (undeletedOrphanedChats.isNotEmpty()) {
            LOG.info("Cleaning up orphaned chats: #{}", undeletedOrphanedChats.size)
        }
        // Dependent rows go first and the chat rows last (deleteChatsByIds below); moving
        // deleteChatsByIds earlier can break rows that still point at a chat.
        chatMessageReactionRepository.deleteByChatIds(chatIdsToCleanup)
        chatDeletionRepository.deleteByChatIds(chatIdsToCleanup)
        // Runs before the plain participant delete below; both receive the same id set.
        chatParticipantRepository.deleteParticipantFromDeletedChatIds(chatIdsToCleanup)
        chatParticipantRepository.deleteByChatIds(chatIdsToCleanup)
        chatReadDateRepository.deleteByChatIds(chatIdsToCleanup)
        // Clears the last message reference before chatMessageRepository.deleteByChatIds below.
        chatRepository.deleteLastMessageIdForChatIds(chatIdsToCleanup)
        personMentionRepository.deleteByChatIds(chatIdsToCleanup)
        chatMessageAttachmentRepository.deleteByChatIds(chatIdsToCleanup)
        pinnedChatMessageRepository.deleteByChatIds(chatIdsToCleanup)
        chatMessageRepository.deleteByChatIds(chatIdsToCleanup)
        chatSettingsRepository.deleteByChatIds(chatIdsToCleanup)
        chatRemovedParticipantProfileForSyncRepository.deleteByChatIds(chatIdsToCleanup)
        chatRepository.deleteChatsByIds(chatIdsToCleanup)
        transactionUtils.afterCommit {
            // Raw ids are wrapped as ChatId for the permission and event APIs. With no ids to
            // clean up, no permission call and no event happen.
            val mappedChatIdsToCleanup = chatIdsToCleanup.mapTo(LinkedHashSet()) { ChatId(it) }
            mappedChatIdsToCleanup.forEach(permissionService::removePermissionsForDeletedChat)
            if (mappedChatIdsToCleanup.isNotEmpty()) {
                // A single event carries every chat removed in this run rather than one event per
                // chat.
                applicationEventPublisher.publishEvent(ChatsDeletedEvent(this, mappedChatIdsToCleanup))
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ChatCleanupService::class.java)
    }
}
