/*
 * Copies chat data from a source database into this service's destination database once the
 * application is ready. It then runs follow-up steps: republishing permissions, sending one
 * migration item per conversation to Kafka, recomputing last message ids and sort dates,
 * reindexing Solr and resyncing pub-sub nodes. One row in the destination table migration_status
 * holds the last finished step. Each step runs only while that row holds the status written by the
 * step before it, so a restarted service resumes at the first unfinished step and does nothing
 * once MIGRATION_FINISHED is stored. Table copies go through batchStatement, which streams a
 * source query into a destination insert through per-column mapper lambdas, and isOracle switches
 * the SQL dialect and the UUID encoding.
 */
package de.braretix.chat.migration

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.business.PermissionService
import de.braretix.chat.business.XmppService
import de.braretix.chat.kafka.model.MigrationStatus
import de.braretix.chat.migration.util.messageMapper
import de.braretix.chat.migration.util.messageTypeMapper
import de.braretix.chat.migration.util.mobilePlatformMapper
import de.braretix.chat.migration.util.payloadMapper
import de.braretix.chat.model.ClusterPosition
import de.braretix.chat.search.SolrIndexService
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.admin.KafkaAdminClient
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import java.nio.ByteBuffer
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The bean exists only when migration.enabled is set to "true". The source and destination
 * credentials come straight from configuration, and both databases are reached with plain
 * DriverManager connections rather than a pool.
 */
@Service
@ConditionalOnProperty(name = ["migration.enabled"], havingValue = "true")
class ChatMigration(
    @Value("\${migration.db.type}") dbType: String,
    @Value("\${migration.source.url}") val sourceUrl: String,
    @Value("\${migration.source.username}") val sourceUsername: String,
    @Value("\${migration.source.password}") val sourcePassword: String,
    @Value("\${migration.destination.url}") val destinationUrl: String,
    @Value("\${migration.destination.username}") val destinationUsername: String,
    @Value("\${migration.destination.password}") val destinationPassword: String,
    @Value("\${service.cluster-position}") private val clusterPosition: ClusterPosition,
    @Value("\${spring.kafka.bootstrap-servers:localhost:9092}") private val bootstrapServers: String,
    val solrIndexService: SolrIndexService,
    val permissionService: PermissionService,
    val xmppService: XmppService,
    val kafkaProducer: KafkaCleaningProducer<String, String>,
    val objectMapper: ObjectMapper
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(ChatMigration::class.java)
        /**
         * Used both as the JDBC fetch size for source queries and as the number of rows collected
         * before each executeBatch, so it bounds the rows held in memory on both sides.
         */
        private const val fetchSize = 1000
        private const val MIGRATION_ITEM_TOPIC = "just.migration.item"
        /**
         * Compared against topic names after they are lowercased, so entries here must be written
         * in lower case to match.
         */
        private val TOPICS_TO_CLEANUP = listOf("just.drive.conversationidmigration")
    }

    /**
     * Any dbType other than "oracle" takes the non-Oracle path: LIMIT 1, TRUNCATE ... CASCADE and
     * native UUID objects.
     */
    private val isOracle = dbType == "oracle"

    /**
     * Runs once on ApplicationReadyEvent on the thread that publishes the event and blocks it for
     * the whole migration, including the open-ended precondition waits. Any exception from a step
     * propagates out, leaves the stored status at the last finished step, and the next start
     * repeats the failed step.
     */
    @EventListener(ApplicationReadyEvent::class)
    fun migrate() {
        if (clusterPosition == ClusterPosition.SECONDARY) {
            LOG.info("Skip chat migration on Secondary Chat-Service")
            return
        }

        // use is inline, so the bare return in the lambda below leaves migrate itself while still
        // closing the destination connection.
        return DriverManager.getConnection(
            destinationUrl,
            destinationUsername,
            destinationPassword
        ).use { destinationConnection ->
            if (getMigrationStatus(destinationConnection) == MigrationStatus.MIGRATION_FINISHED) {
                LOG.info("Chat migration not required")
                return
            }

            // Topic cleanup runs on every start that has not reached MIGRATION_FINISHED, before
            // the source connection is opened.
            cleanupOldKafkaTopics()

            DriverManager.getConnection(
                sourceUrl,
                sourceUsername,
                sourcePassword
            ).use { sourceConnection ->
                sourceConnection.setAutoCommit(false)
                // With PostgreSQL's JDBC driver a fetch size only streams rows in chunks when
                // autocommit is off, which is why the source connection disables it. The
                // destination connection keeps its default autocommit, so every batch is committed
                // on its own.
                waitForPreconditionsToBeMet(sourceConnection)
                migrateDatabase(sourceConnection, destinationConnection)
                republishPermissions(destinationConnection)
                // The step calls below must stay in this order: each one checks for exactly the
                // status the previous one writes, so swapping two would make the later one skip on
                // the first run.
                migrateChatItems(destinationConnection, sourceConnection)
                correctLastMessageId(destinationConnection)
                reindexSolr(destinationConnection)
                resyncPubSubNodes(destinationConnection)
            }
            LOG.info("End migrate chats")
        }
    }

    /**
     * Failures here are logged and swallowed, so an unreachable Kafka or a slow listing does not
     * stop the migration.
     */
    private fun cleanupOldKafkaTopics() {
        LOG.info("Start to cleanup old Kafka topics")
        try {
            // The listing waits at most 10 seconds. A timeout raises an exception that lands in
            // the catch below.
            KafkaAdminClient.create(mapOf("bootstrap.servers" to bootstrapServers)).use { adminClient ->
                val topicsToDelete = adminClient.listTopics().listings().get(10, TimeUnit.SECONDS)
                    .map { it.name().lowercase(Locale.ENGLISH) }
                    .filter { TOPICS_TO_CLEANUP.contains(it) }

                // Nothing is logged about individual topics when none of the configured names
                // exist.
                if (topicsToDelete.isNotEmpty()) {
                    LOG.info("Will delete the following old topics:")
                    topicsToDelete.forEach {
                        LOG.info(it)
                    }
                    // The deletion is only requested here; the returned futures are not awaited
                    // before the success message is logged.
                    adminClient.deleteTopics(topicsToDelete)
                    LOG.info("Topics deleted successfully")
                }
            }
        } catch (e: Exception) {
            LOG.error("Error when trying to delete old topics", e)
        }
        LOG.info("Done cleaning up old Kafka topics")
    }

    /**
     * Polls every 5 seconds with no upper limit and checks the two conditions strictly in
     * sequence, so the second one is only looked at after the first holds. Both checks read the
     * source database through the same connection.
     */
    private fun waitForPreconditionsToBeMet(sourceConnection: Connection) {
        LOG.info("Checking schema changes in toro")
        while (!hasSchemaChangesExecuted(sourceConnection)) {
            LOG.info("Waiting for toro to execute Liquibase changes (5s)...")
            TimeUnit.SECONDS.sleep(5)
        }

        LOG.info("Checking update processor states in toro")
        while (!hasMigratedConversationIds(sourceConnection)) {
            LOG.info("Waiting for toro to execute MIGRATE_CONVERSATION_ID update (5s)...")
            TimeUnit.SECONDS.sleep(5)
        }
    }

    /**
     * Only runs while the status is MIGRATION_STARTED, which getMigrationStatus also returns for
     * an empty or unreadable status table. Because the destination tables are cleared first, a run
     * that died halfway through this step simply starts the copy over.
     */
    private fun migrateDatabase(sourceConnection: Connection, destinationConnection: Connection) {
        if (getMigrationStatus(destinationConnection) != MigrationStatus.MIGRATION_STARTED) {
            LOG.info("Chat database migration already finished. Skipping database migration...")
            return
        }

        LOG.info("Start migrate chat database")
        // Replaces any existing status rows with a single MIGRATION_STARTED row, which the later
        // UPDATE statements then modify.
        setMigrationStatus(destinationConnection, MigrationStatus.MIGRATION_STARTED)

        // The copy order below puts chats first, then rows keyed by chat, then messages, then
        // attachments keyed by message. Last message ids are set only after messages exist,
        // because their UPDATE requires the message to be present.
        clearDestinationDB(destinationConnection)
        migrateChat(sourceConnection, destinationConnection)
        migrateParticipants(sourceConnection, destinationConnection)
        migrateReadDate(sourceConnection, destinationConnection)
        migrateChatSettings(sourceConnection, destinationConnection)
        migrateChatMessages(sourceConnection, destinationConnection)
        migrateChatMessageAttachments(sourceConnection, destinationConnection)
        migrateChatLastMessageId(sourceConnection, destinationConnection)
        migratePushTokens(sourceConnection, destinationConnection)
        migrateMailSettings(sourceConnection, destinationConnection)

        updateMigrationStatus(destinationConnection, MigrationStatus.MIGRATE_DATABASE_FINISHED)

        LOG.info("End migrate chat database")
    }

    /**
     * Runs after the Kafka items were sent and recomputes each chat's LAST_MESSAGE_ID and
     * SORT_DATE from the migrated messages. The three statements depend on each other's order, as
     * the later two filter on LAST_MESSAGE_ID written by the first.
     */
    private fun correctLastMessageId(destinationConnection: Connection) {
        if (getMigrationStatus(destinationConnection) != MigrationStatus.MIGRATE_ITEM_FINISHED) {
            LOG.info("lastMessageId of migrated chats already corrected. Skip correcting ids...")
            return
        }

        LOG.info("Start correcting lastMessageId")
        // Oracle has no LIMIT clause, so the same "one row" restriction is spelled per dialect and
        // spliced into every subquery below.
        val limit = if (isOracle) "FETCH FIRST ROW ONLY" else "LIMIT 1"
        // Sets LAST_MESSAGE_ID to the newest USER_MESSAGE or DELETED_MESSAGE of the chat. A chat
        // with neither gets NULL, because the scalar subquery then yields no row.
        executeAndClose(
            destinationConnection,
            """
            UPDATE chat c SET LAST_MESSAGE_ID = (
                SELECT ID
                FROM chat_message cm
                WHERE cm.CHAT_ID = c.ID
                    AND message_type IN ('USER_MESSAGE', 'DELETED_MESSAGE')
                ORDER BY created_at DESC
                $limit
            )
            """.trimIndent()
        )

        // Chats without a user or deleted message sort by their newest message of any type, or by
        // their own creation time if they have no messages. Example: a chat created at 09:00 whose
        // only message is a system message from 10:00 gets LAST_MESSAGE_ID NULL and SORT_DATE
        // 10:00.
        executeAndClose(
            destinationConnection,
            """
            UPDATE chat c SET SORT_DATE = COALESCE((
                SELECT cm.CREATED_AT
                FROM chat_message cm
                WHERE cm.CHAT_ID = c.ID
                ORDER BY created_at DESC
                $limit
            ), CREATED_AT)
            WHERE LAST_MESSAGE_ID IS NULL
            """.trimIndent()
        )

        // Chats that do have a last message sort by that message's creation time, which overwrites
        // the sort_date copied from the source conversation.
        executeAndClose(
            destinationConnection,
            """
            UPDATE chat c SET SORT_DATE = (
                SELECT CREATED_AT
                FROM chat_message cm
                WHERE cm.ID = c.LAST_MESSAGE_ID
                $limit
            )
            WHERE LAST_MESSAGE_ID IS NOT NULL
            """.trimIndent()
        )

        LOG.info("lastMessageId corrected")
        updateMigrationStatus(destinationConnection, MigrationStatus.CORRECT_LAST_MESSAGE_ID_FINISHED)
    }

    /**
     * republishPermissions returns a function that blocks until publishing is done. The status
     * only advances after that wait returns.
     */
    private fun republishPermissions(destinationConnection: Connection) {
        if (getMigrationStatus(destinationConnection) != MigrationStatus.MIGRATE_DATABASE_FINISHED) {
            LOG.info("Permission of migrated chats already republished. Skip republish permissions...")
            return
        }

        LOG.info("Start publish chat permissions")
        // The returned function blocks until the republish started here has finished.
        val waitForRepublishFinish = permissionService.republishPermissions()

        LOG.info("Wait for chat permissions published")
        waitForRepublishFinish()

        LOG.info("Chat permissions published")
        updateMigrationStatus(destinationConnection, MigrationStatus.REPUBLISH_PERMISSION_FINISHED)
    }

    /**
     * Produces one Kafka record per source conversation, whatever its content. The status is set
     * right after the last send call, without waiting for the producer to confirm delivery.
     */
    private fun migrateChatItems(destinationConnection: Connection, sourceConnection: Connection) {
        if (getMigrationStatus(destinationConnection) != MigrationStatus.REPUBLISH_PERMISSION_FINISHED) {
            LOG.info("Migrate chat items for drive Attachments finished. Skip migrate items...")
            return
        }

        LOG.info("Start migrate chat items")
        sourceConnection.prepareStatement(
            """
                |SELECT id FROM conversation
            """.trimMargin()
        ).use {
            it.fetchSize = fetchSize
            val resultSet = it.executeQuery()
            while (resultSet.next()) {
                val id = getUUID(resultSet, "id")
                // Key and value name the same id with different prefixes. For id
                // 1b4e28ba-2fa1-11d2-883f-0016d3cca427 the key is "CONVERSATION,1b4e28ba-…" and
                // the value is "CHAT,1b4e28ba-…".
                kafkaProducer.send(ProducerRecord(MIGRATION_ITEM_TOPIC, "CONVERSATION,$id", "CHAT,$id"))
            }
            updateMigrationStatus(destinationConnection, MigrationStatus.MIGRATE_ITEM_FINISHED)
        }
        LOG.info("Migrate chat items finished")
    }

    private fun reindexSolr(destinationConnection: Connection) {
        if (getMigrationStatus(destinationConnection) != MigrationStatus.CORRECT_LAST_MESSAGE_ID_FINISHED) {
            LOG.info("Reindexing solr finished. Skip reindexing solr...")
            return
        }

        LOG.info("Start reindexing solr")
        solrIndexService.reindexChatsInCommonCore()
        updateMigrationStatus(destinationConnection, MigrationStatus.SOLR_REINDEX_FINISHED)
        LOG.info("Reindexing solr finished")
    }

    /**
     * This is the last step, and only this step writes MIGRATION_FINISHED, which makes migrate
     * return early on all later starts.
     */
    private fun resyncPubSubNodes(destinationConnection: Connection) {
        if (getMigrationStatus(destinationConnection) != MigrationStatus.SOLR_REINDEX_FINISHED) {
            LOG.info("Resync of pub sub nodes already finished. Skip resync of pub sub nodes...")
            return
        }

        LOG.info("Start resyncing pub sub nodes")
        xmppService.clearAndSyncChatNodes()
        updateMigrationStatus(destinationConnection, MigrationStatus.MIGRATION_FINISHED)
        LOG.info("Resyncing pub sub nodes finished")
    }

    /**
     * Deleting before inserting keeps migration_status at exactly one row. updateMigrationStatus
     * has no WHERE clause and relies on that.
     */
    private fun setMigrationStatus(destinationConnection: Connection, status: MigrationStatus) {
        executeAndClose(destinationConnection, "DELETE FROM migration_status")
        // The status is spliced into the SQL as an enum constant name, so only MigrationStatus
        // values ever reach this text.
        executeAndClose(
            destinationConnection,
            "INSERT INTO migration_status (status, created_at, updated_at) VALUES('${status.name}', current_timestamp, current_timestamp)"
        )
    }

    private fun updateMigrationStatus(destinationConnection: Connection, status: MigrationStatus) {
        executeAndClose(
            destinationConnection,
            "UPDATE migration_status SET status = '${status.name}', updated_at = current_timestamp"
        )
    }

    /**
     * Reads only the first row. A missing row or a status text that is not a MigrationStatus name
     * both yield MIGRATION_STARTED, which makes migrateDatabase run from scratch.
     */
    private fun getMigrationStatus(connection: Connection): MigrationStatus {
        return connection.createStatement().use {
            it.execute("SELECT * FROM migration_status")
            val resultSet = it.resultSet
            if (!resultSet.next()) return MigrationStatus.MIGRATION_STARTED

            try {
                return MigrationStatus.valueOf(resultSet.getString("status"))
            } catch (e: IllegalArgumentException) {
                LOG.info("Unknown Status '${resultSet.getString("status")}'. Return MIGRATION_STARTED to start migration.", e)
                return MigrationStatus.MIGRATION_STARTED
            }
        }
    }

    /**
     * True as soon as the source changelog table contains the row with this id, i.e. once that
     * schema change has been applied to the source.
     */
    private fun hasSchemaChangesExecuted(connection: Connection): Boolean {
        return connection.createStatement().use {
            it.execute("SELECT 1 FROM databasechangelog WHERE id = 'activate_user_groups_in_chat_by_default'")
            it.resultSet.next()
        }
    }

    private fun hasMigratedConversationIds(connection: Connection): Boolean {
        return connection.createStatement().use {
            // DISTINCT(1) returns at most one row, so next() is true exactly when at least one
            // completed process of that name exists.
            it.execute("SELECT DISTINCT(1) FROM juco_version_update_process WHERE process = 'MIGRATE_CONVERSATION_ID' AND status = 'COMPLETE'")
            it.resultSet.next()
        }
    }

    /**
     * Empties every destination table the copy steps write. Tables holding rows that point at a
     * chat or a message are emptied before chat_message and chat, and chat is emptied last.
     */
    private fun clearDestinationDB(destinationConnection: Connection) {
        executeAndClose(destinationConnection, "TRUNCATE TABLE chat_participant")
        LOG.info("Deleted table chat_participant")
        executeAndClose(destinationConnection, "TRUNCATE TABLE deleted_chat_participant")
        LOG.info("Deleted table deleted_chat_participant")
        executeAndClose(destinationConnection, "TRUNCATE TABLE chat_read_date")
        LOG.info("Deleted table chat_read_date")
        executeAndClose(destinationConnection, "TRUNCATE TABLE chat_message_attachment")
        LOG.info("Deleted table chat_message_attachment")
        // The Oracle path uses no TRUNCATE ... CASCADE. It first clears chat.last_message_id so no
        // chat row still points at a message, then deletes the messages row by row.
        if (isOracle) {
            executeAndClose(destinationConnection, "UPDATE chat SET last_message_id = null")
            LOG.info("updated chat")
            executeAndClose(destinationConnection, "DELETE FROM chat_message")
        } else {
            executeAndClose(destinationConnection, "TRUNCATE TABLE chat_message CASCADE")
        }
        LOG.info("Deleted table chat_message")
        executeAndClose(destinationConnection, "TRUNCATE TABLE removed_participant_profile_for_sync")
        LOG.info("Deleted table removed_participant_profile_for_sync")
        executeAndClose(destinationConnection, "TRUNCATE TABLE chat_deletion")
        LOG.info("Deleted table chat_deletion")
        executeAndClose(destinationConnection, "TRUNCATE TABLE chat_settings")
        LOG.info("Deleted table chat_settings")
        executeAndClose(destinationConnection, "TRUNCATE TABLE mobile_push_token")
        LOG.info("Deleted table mobile_push_token")
        executeAndClose(destinationConnection, "TRUNCATE TABLE mail_settings")
        LOG.info("Deleted table mail_settings")
        if (isOracle) {
            executeAndClose(destinationConnection, "DELETE FROM chat")
        } else {
            executeAndClose(destinationConnection, "TRUNCATE TABLE chat CASCADE")
        }
        LOG.info("Deleted table chat")
    }

    /**
     * Maps a source conversation onto a chat row. last_message_update feeds both sync_date and
     * updated_at, and sort_date starts from last_message_date until correctLastMessageId
     * recomputes it. Returns the number of inserted rows, as reported by the batches.
     */
    private fun migrateChat(sourceConnection: Connection, destinationConnection: Connection): Long {
        return batchStatement(
            sourceConnection,
            destinationConnection,
            "SELECT * FROM conversation",
            "INSERT INTO chat(id, title, type, tenant_id, sort_date, sync_date, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            uuid("id"),
            string("title"),
            string("type"),
            uuid("tenant_id"),
            timestamp("last_message_date"),
            timestamp("last_message_update"),
            timestamp("create_date"),
            timestamp("last_message_update")
        )
    }

    /**
     * Copies user groups and individual persons into one participant table, both with permission
     * MANAGER. Only rows whose two deletion flags are the text 'f' are taken. Group ids become
     * "USER_GROUP,<uuid>" and person ids become "PROFILE,<number>".
     */
    private fun migrateParticipants(sourceConnection: Connection, destinationConnection: Connection) {
        batchStatement(
            sourceConnection,
            destinationConnection,
            "SELECT * FROM conversation_user_group WHERE deleted = 'f' AND deleted_with_conversation = 'f'",
            "INSERT INTO chat_participant(chat_id, participant_id, permission_type, created_at, updated_at) VALUES (?, ?, 'MANAGER', ?, ?)",
            uuid("conversation_id"),
            groupParticipantId("user_group_id"),
            timestamp("create_date"),
            timestamp("modify_date")
        )
        batchStatement(
            sourceConnection,
            destinationConnection,
            "SELECT * FROM conversation_participant WHERE deleted = 'f' AND deleted_with_conversation = 'f'",
            "INSERT INTO chat_participant(chat_id, participant_id, permission_type, created_at, updated_at) VALUES (?, ?, 'MANAGER', ?, ?)",
            uuid("conversation_id"),
            profileParticipantId("participant_id"),
            timestamp("create_date"),
            timestamp("modify_date")
        )
    }

    /**
     * Read dates keep their source timestamp. The participant becomes a "PROFILE,<number>" id, the
     * same format the participant rows use.
     */
    private fun migrateReadDate(sourceConnection: Connection, destinationConnection: Connection) {
        batchStatement(
            sourceConnection,
            destinationConnection,
            "SELECT * FROM conversation_participant_read_date",
            "INSERT INTO chat_read_date(chat_id, profile_id, read_date) VALUES (?, ?, ?)",
            uuid("conversation_id"),
            profileParticipantId("participant_id"),
            timestamp("read_date")
        )
    }

    private fun migrateChatSettings(sourceConnection: Connection, destinationConnection: Connection) {
        batchStatement(
            sourceConnection,
            destinationConnection,
            "SELECT * FROM conversation_settings",
            "INSERT INTO chat_settings(chat_id, profile_id, muted, created_at, updated_at) VALUES (?, ?, ?, ?, ?)",
            uuid("conversation_id"),
            profileParticipantId("participant_id"),
            bool("muted"),
            timestamp("create_date"),
            timestamp("modify_date")
        )
    }

    /**
     * CONVERSATION_DELETED messages are not copied. The text, type and payload of every other
     * message are converted by the shared mapper functions, and the payload also receives the
     * author's numeric id.
     */
    private fun migrateChatMessages(sourceConnection: Connection, destinationConnection: Connection) {
        batchStatement(
            sourceConnection,
            destinationConnection,
            "SELECT * FROM conversation_message WHERE message_type != 'CONVERSATION_DELETED'",
            "INSERT INTO chat_message(id, chat_id, message, message_type, author, created_at, updated_at, payload) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            uuid("id"),
            uuid("conversation_id"),
            message("message_type", "message"),
            messageType("message_type"),
            profileParticipantId("from_person_id"),
            timestamp("create_date"),
            timestamp("modify_date"),
            payload("message_type", "message", "from_person_id")
        )
    }


    /**
     * document_id and document_version_id hold UUIDs as text in the source and are parsed before
     * binding. created_at and updated_at both come from create_date. getInt returns 0 for SQL
     * NULL, so an attachment without image size gets height and width 0.
     */
    private fun migrateChatMessageAttachments(sourceConnection: Connection, destinationConnection: Connection) {
        batchStatement(
            sourceConnection,
            destinationConnection,
            "SELECT * FROM conversation_attachment",
            "INSERT INTO chat_message_attachment(id, message_id, document_id, document_version_id, mime_type, file_name, file_size, created_at, updated_at, height, width) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            uuid("id"),
            uuid("message_id"),
            stringUuid("document_id"),
            stringUuid("document_version_id"),
            string("content_type"),
            string("filename"),
            int("file_size"),
            timestamp("create_date"),
            timestamp("create_date"),
            int("image_height"),
            int("image_width")
        )
    }

    /**
     * The placeholder order is value, chat id, value again, which is why last_message_id appears
     * twice. The EXISTS clause leaves last_message_id NULL when the referenced message was not
     * copied, for example a CONVERSATION_DELETED message.
     */
    private fun migrateChatLastMessageId(sourceConnection: Connection, destinationConnection: Connection) {
        batchStatement(
            sourceConnection,
            destinationConnection,
            "SELECT id, last_message_id FROM conversation",
            "UPDATE chat SET last_message_id = ? WHERE id = ? AND EXISTS(SELECT 1 FROM chat_message WHERE id = ?)",
            uuid("last_message_id"),
            uuid("id"),
            uuid("last_message_id")
        )
    }

    private fun migratePushTokens(sourceConnection: Connection, destinationConnection: Connection) {
        // The old table has no tenant and no locale, which every push token needs: a token gets
        // the tenant of its person's chats (one of a person without chats is left out) and the
        // German locale, the default of the chat texts.
        val limit = if (isOracle) "FETCH FIRST ROW ONLY" else "LIMIT 1"
        // The tenant subquery has no ORDER BY, so a person whose chats span several tenants gets
        // whichever tenant the database returns first. The locale mapper ignores the row and
        // always binds the same value.
        batchStatement(
            sourceConnection,
            destinationConnection,
            """
            SELECT * FROM (
                SELECT token, protocol, person_id, create_at, modify_at, (
                    SELECT c.tenant_id
                    FROM conversation c JOIN conversation_participant cp ON cp.conversation_id = c.id
                    WHERE cp.participant_id = p.person_id
                    $limit
                ) AS tenant_id
                FROM push_target_app p WHERE app_name = 'CHAT'
            ) t WHERE tenant_id IS NOT NULL
            """.trimIndent(),
            "INSERT INTO mobile_push_token(token, mobile_platform, profile_Id, tenant_id, locale, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            string("token"),
            mobilePlatform("protocol"),
            profileParticipantId("person_id"),
            uuid("tenant_id"),
            { statement, _, i -> statement.setString(i, Locale.GERMAN.toString()) },
            timestamp("create_at"),
            timestamp("modify_at"),
        )
    }

    /**
     * Copies only the listed columns; notifications_enabled becomes mail_delivery_enabled, with
     * 't' read as true.
     */
    private fun migrateMailSettings(sourceConnection: Connection, destinationConnection: Connection) {
        batchStatement(
            sourceConnection,
            destinationConnection,
            "SELECT person_id, create_date, modify_date, notifications_enabled FROM email_notification_setting",
            "INSERT INTO mail_settings(profile_id, mail_delivery_enabled, created_at, updated_at) VALUES (?, ?, ?, ?)",
            profileParticipantId("person_id"),
            bool("notifications_enabled"),
            timestamp("create_date"),
            timestamp("modify_date"),
        )
    }

    /**
     * Binds mapper number i (counted from 1) to placeholder i of the insert. The mapper list must
     * therefore match the placeholder order exactly: migrateReadDate's three mappers fill
     * placeholders 1, 2 and 3.
     */
    private fun batchStatement(
        sourceConnection: Connection,
        destinationConnection: Connection,
        selectStatement: String,
        statement: String,
        vararg columnMappers: (PreparedStatement, ResultSet, columnIndex: Int) -> Unit
    ): Long {
        return batchStatement(
            sourceConnection,
            destinationConnection,
            selectStatement,
            statement
        ) { insertPreparedStatement, row ->
            for (i in 1..columnMappers.size) {
                columnMappers[i - 1].invoke(insertPreparedStatement, row, i)
            }
        }
    }

    /**
     * Streams the source rows and adds one insert per row to a JDBC batch. The batch is sent every
     * fetchSize rows and once more at the end. With 2500 source rows, batches go out after rows
     * 1000 and 2000, and the final call sends the remaining 500. A failing row aborts the whole
     * copy, but batches already sent stay committed because the destination uses autocommit.
     */
    private fun batchStatement(
        sourceConnection: Connection,
        destinationConnection: Connection,
        selectStatement: String,
        statement: String,
        rowMapper: (PreparedStatement, ResultSet) -> Unit
    ): Long {
        var insertRows = 0L
        val selectPreparedStatement = sourceConnection.prepareStatement(selectStatement)
        // The rowMapper must set every placeholder before addBatch, since the same prepared
        // statement is reused for all rows.
        selectPreparedStatement.fetchSize = fetchSize
        val insertPreparedStatement = destinationConnection.prepareStatement(statement)

        try {
            val resultSet = selectPreparedStatement.executeQuery()
            var batchCounter = 0
            while (resultSet.next()) {
                rowMapper.invoke(insertPreparedStatement, resultSet)
                insertPreparedStatement.addBatch()

                // batchCounter is reset after each send, so it never exceeds fetchSize. The
                // running total keeps growing across batches.
                if (++batchCounter >= fetchSize) {
                    insertRows += insertPreparedStatement.executeBatch().sum()
                    batchCounter = 0
                    LOG.info("$insertRows rows written for $statement")
                }
            }
            // Sends the rows left after the last full batch. When the source is empty this is an
            // empty batch and the total stays 0.
            insertRows += insertPreparedStatement.executeBatch().sum()
            LOG.info("$insertRows rows written for $statement")
        } finally {
            // Both statements are closed even when the query or a batch throws. Closing the select
            // statement also closes its result set.
            selectPreparedStatement.close()
            insertPreparedStatement.close()
        }
        return insertRows
    }

    /**
     * On Oracle a UUID is stored as 16 raw bytes, read as two big-endian longs, most significant
     * first. A NULL column gives null. Other databases return a UUID object directly.
     */
    private fun getUUID(resultSet: ResultSet, column: String): UUID? {
        return if (isOracle) {
            resultSet.getBytes(column)?.let(ByteBuffer::wrap)
                ?.let { UUID(it.long, it.long) }
        } else {
            resultSet.getObject(column, UUID::class.java)
        }
    }

    /**
     * Mirrors getUUID's byte layout, so values written here read back unchanged. For example,
     * 00000000-0000-0001-0000-000000000002 becomes eight bytes ending in 01 followed by eight
     * bytes ending in 02.
     */
    private fun setUUID(statement: PreparedStatement, index: Int, value: UUID?) {
        if (isOracle) {
            if (value == null) {
                statement.setBytes(index, null)
            } else {
                val bb = ByteBuffer.wrap(ByteArray(16))
                bb.putLong(value.mostSignificantBits)
                bb.putLong(value.leastSignificantBits)
                statement.setBytes(index, bb.array())
            }
        } else {
            statement.setObject(index, value)
        }
    }

    private fun uuid(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            setUUID(statement, i, getUUID(resultSet, column))
        }
    }

    /**
     * Unlike uuid, the source column holds the UUID's text form, which is parsed and then bound in
     * the destination's UUID encoding.
     */
    private fun stringUuid(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            setUUID(statement, i, UUID.fromString(resultSet.getString(column)))
        }
    }

    /**
     * Copies the text unchanged; SQL NULL stays NULL.
     */
    private fun string(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            statement.setString(i, resultSet.getString(column))
        }
    }

    /**
     * The source protocol value is translated by mobilePlatformMapper before it is bound.
     */
    private fun mobilePlatform(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            statement.setString(i, mobilePlatformMapper(resultSet.getString(column)))
        }
    }

    /**
     * getInt turns SQL NULL into 0, so this mapper never binds NULL.
     */
    private fun int(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            statement.setInt(i, resultSet.getInt(column))
        }
    }

    private fun timestamp(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            statement.setTimestamp(i, resultSet.getTimestamp(column))
        }
    }

    /**
     * Prefixes the group UUID's text form, e.g. "USER_GROUP,1b4e28ba-2fa1-11d2-883f-0016d3cca427".
     */
    private fun groupParticipantId(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            statement.setString(i, "USER_GROUP," + getUUID(resultSet, column))
        }
    }

    /**
     * Builds the string participant id from a numeric source id, e.g. 42 becomes "PROFILE,42".
     * getLong turns SQL NULL into 0.
     */
    private fun profileParticipantId(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            statement.setString(i, "PROFILE," + resultSet.getLong(column))
        }
    }

    /**
     * The source stores flags as text. Only "t" binds true; other text such as "f" binds false.
     */
    private fun bool(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            statement.setBoolean(i, resultSet.getString(column).equals("t"))
        }
    }

    private fun messageType(column: String): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            statement.setString(i, messageTypeMapper(resultSet.getString(column)))
        }
    }

    /**
     * The message text is converted together with its source message type, because the mapper
     * needs both.
     */
    private fun message(
        messageTypeColumn: String,
        messageColumn: String
    ): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            val messageType = resultSet.getString(messageTypeColumn)
            statement.setString(i, messageMapper(messageType, resultSet.getString(messageColumn)))
        }
    }

    /**
     * The payload is built from the type, the raw text and the author's numeric id, with the
     * shared ObjectMapper passed in.
     */
    private fun payload(
        messageTypeColumn: String,
        messageColumn: String,
        authorColumn: String
    ): (PreparedStatement, ResultSet, Int) -> Unit {
        return { statement: PreparedStatement, resultSet: ResultSet, i: Int ->
            val messageType = resultSet.getString(messageTypeColumn)
            statement.setString(
                i,
                payloadMapper(
                    objectMapper,
                    messageType,
                    resultSet.getString(messageColumn),
                    resultSet.getLong(authorColumn)
                )
            )
        }
    }

    /**
     * Logs the full SQL of a failing statement and rethrows, so the calling step stops and the
     * stored status does not advance. The statement is closed in both cases.
     */
    private fun executeAndClose(connection: Connection, sqlString: String) {
        connection.createStatement().use {
            try {
                it.execute(sqlString)
            } catch (e: SQLException) {
                LOG.error("Failed to execute sql statement:\n$sqlString", e)
                throw e
            }
        }
    }
}
