/*
 * Stages of a migration, listed from start through database, permissions, items, last message ids,
 * Solr and pub-sub to finish.
 */
package de.braretix.chat.kafka.model

enum class MigrationStatus {
    MIGRATION_STARTED,

    MIGRATE_DATABASE_FINISHED,

    REPUBLISH_PERMISSION_FINISHED,

    MIGRATE_ITEM_FINISHED,

    CORRECT_LAST_MESSAGE_ID_FINISHED,

    SOLR_REINDEX_FINISHED,

    RESYNC_PUB_SUB_NODES_FINISHED,

    MIGRATION_FINISHED,
}
