/*
 * Once a day at 20:10:00 (Spring cron fields start with seconds), it hard-deletes three kinds of
 * sync rows older than one shared cutoff. All three deletes run in a single transaction, and the
 * counts they return are logged. The cutoff comes from
 * MobileApplicationService.CHAT_CHANGES_MAX_AGE.
 */
package de.braretix.chat.business

import de.braretix.chat.mobile.service.MobileApplicationService
import de.braretix.chat.persistence.PinnedChatMessageRepository
import de.braretix.chat.persistence.RemovedMessageReactionForSyncRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Clock

/**
 * Deletes entries needed for sync (removed participant profiles, removed message reactions and deleted pinned messages)
 * that are older than [de.braretix.chat.mobile.service.MobileApplicationService.CHAT_CHANGES_MAX_AGE].
 */
@Service
class RemovedEntitiesForSyncCleanupService(private val removedParticipantProfileRepository: RemovedParticipantProfileForSyncRepository,
                                           private val removedMessageReactionForSyncRepository: RemovedMessageReactionForSyncRepository,
                                           private val pinnedChatMessageRepository: PinnedChatMessageRepository,
                                           private val clock: Clock) {

  @Scheduled(cron = "0 10 20 * * *")
  @Transactional
  fun cleanObsoleteEntries() {
    // The cutoff is now minus CHAT_CHANGES_MAX_AGE. If that age were 30 days, a run at 20:10 on
    // day 31 would remove rows stamped before 20:10 on day 1. Because the comparison is a strict
    // LessThan, a row stamped exactly at the cutoff stays.
    val deleteBeforeDate = clock.instant().minus(MobileApplicationService.CHAT_CHANGES_MAX_AGE)
    LOG.info("Start deleting removed participant profile and message reaction entries from before $deleteBeforeDate")

    // Each table is filtered on a different column: participants by createdAt, reactions by
    // updatedAt and pins by deletedAt. A pin still active has a null deletedAt, and null never
    // satisfies a less-than comparison in SQL, so only pins already soft-deleted are removed.
    val deletedRemovedParticipants = removedParticipantProfileRepository.deleteByCreatedAtLessThan(deleteBeforeDate)
    val deletedRemovedReactions = removedMessageReactionForSyncRepository.deleteByUpdatedAtLessThan(deleteBeforeDate)
    val deletedPinnedMessages = pinnedChatMessageRepository.deleteByDeletedAtLessThan(deleteBeforeDate)

    LOG.info("Deleted $deletedRemovedParticipants removed participant profile, $deletedRemovedReactions removed message reaction entries and $deletedPinnedMessages deleted pinned messages")
  }

  companion object {
    private val LOG: Logger = LoggerFactory.getLogger(RemovedEntitiesForSyncCleanupService::class.java)
  }
}
