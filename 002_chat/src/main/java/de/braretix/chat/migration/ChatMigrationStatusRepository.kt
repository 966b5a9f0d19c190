/*
 * Reads the chat migration status from the migration_status table with a native query and maps it
 * to MigrationStatus. It falls back to MIGRATION_STARTED when the table has no row or the stored
 * text is not an enum constant name.
 */
package de.braretix.chat.migration

import de.braretix.chat.kafka.model.MigrationStatus
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Repository

/**
 * Repository to check current status of the chat migration.
 */
@Repository
class ChatMigrationStatusRepository(
    @PersistenceContext
    private val entityManager: EntityManager
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(ChatMigrationStatusRepository::class.java)
    }

    fun getMigrationStatus(): MigrationStatus {
        val statusFromDb = (this.entityManager
            .createNativeQuery("SELECT status FROM migration_status")
            .resultList as List<String>)
            .firstOrNull()
            ?: return MigrationStatus.MIGRATION_STARTED

        return try {
            // valueOf needs the exact constant name, so a value such as lowercase
            // "migration_finished" throws and ends in MIGRATION_STARTED.
            MigrationStatus.valueOf(statusFromDb)
        } catch (e: IllegalArgumentException) {
            LOG.info("Unknown Status '$statusFromDb'. Return MIGRATION_STARTED to start migration.", e)
            MigrationStatus.MIGRATION_STARTED
        }
    }
}
