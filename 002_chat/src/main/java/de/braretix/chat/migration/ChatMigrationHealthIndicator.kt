/*
 * Reports health from the stored chat migration status. Each check reads the status through the
 * repository, adds it as a detail and sets UP only for MIGRATION_FINISHED, otherwise DOWN. The
 * bean is created only when the property migration.enabled is "true".
 */
package de.braretix.chat.migration

import de.braretix.chat.kafka.model.MigrationStatus
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

/**
 * Health check for successful chat migration.
 */
@Service
@ConditionalOnProperty(name = ["migration.enabled"], havingValue = "true")
class ChatMigrationHealthIndicator(private val chatMigrationStatusRepository: ChatMigrationStatusRepository) :
    AbstractHealthIndicator("Chat migration not finish.") {
    /**
     * Sets [Health] to down if there is no status [MIGRATION_FINISHED] in database.
     */
    override fun doHealthCheck(builder: Health.Builder) {
        // The repository runs a database query on every call, so a status change in the table
        // shows up on the next health check.
        val migrationStatus = chatMigrationStatusRepository.getMigrationStatus()

        builder.withDetail(
            "Chat migration status",
            migrationStatus
        )

        builder.status(
            when (migrationStatus) {
                MigrationStatus.MIGRATION_FINISHED -> Status.UP
                else -> Status.DOWN
            }
        )
    }
}
