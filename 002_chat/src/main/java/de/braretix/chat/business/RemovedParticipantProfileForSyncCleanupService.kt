/*
 * Once a day at 20:10, in a single transaction, deletes removed-participant-profile entries
 * created before now minus MobileApplicationService.CHAT_CHANGES_MAX_AGE, logging the cutoff and
 * the number of rows removed.
 */
package de.braretix.chat.business

import de.braretix.chat.mobile.service.MobileApplicationService
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import java.time.Clock
import org.springframework.transaction.annotation.Transactional
import org.slf4j.LoggerFactory
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service

@Service
class RemovedParticipantProfileForSyncCleanupService(
    private val removedParticipantProfileRepository: RemovedParticipantProfileForSyncRepository,
    private val clock: Clock,
) {
    @Scheduled(cron = "0 10 20 * * *")
    @Transactional
    fun cleanObsoleteEntries() {
        // The cutoff comes from the injected Clock, not system time. Rows created exactly at the
        // cutoff survive because the delete uses a strict less-than.
        val createdAtBefore = this.clock.instant().minus(MobileApplicationService.CHAT_CHANGES_MAX_AGE)
        LOG.info("Start deleting removed participant profile entries from before $createdAtBefore")
        val deleted = this.removedParticipantProfileRepository.deleteByCreatedAtLessThan(createdAtBefore)
        LOG.info("Deleted $deleted removed participant profile entries")
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(RemovedParticipantProfileForSyncCleanupService::class.java)
    }
}
