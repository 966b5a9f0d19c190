/*
 * Runs the chat migration in a Spring Boot context of its own and checks the result three ways:
 * through the destination tables, the internal HTTP API and the actuator health endpoint. The
 * companion object starts the source database, the broker and the permission service once, when
 * the class loads. It hands their addresses to the context through the dynamic property source
 * before the context starts. Each test first polls health until the migration component reports
 * UP. The resume test then rewrites the stored migration status and calls migrate again, so the
 * run restarts from a chosen step.
 */
package de.braretix.chat

import de.braretix.chat.migration.ChatMigration
import de.braretix.chat.migration.util.payloadMapper
import de.braretix.chat.mobile.service.MobilePushTokenService
import de.braretix.chat.model.ProfileId
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.stubs.services.KafkaServer
import de.braretix.stubs.services.PermissionStandIn
import io.zonky.test.db.postgres.embedded.EmbeddedPostgres
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.core.env.Environment
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.context.TestPropertySource

/**
 * The migration from the old web application's chat tables: a context of its own, started with
 * `migration.enabled` against a second embedded PostgreSQL seeded with `migration/toro-source.sql`,
 * and a Kafka broker (with a permission service) of its own, so its consumers never take records
 * from the other tests' context (they share group ids). It is closed after the class.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestPropertySource(properties = [
    "migration.enabled=true",
    "migration.db.type=postgres",
    "migration.destination.url=\${spring.datasource.url}",
    "migration.destination.username=\${spring.datasource.username}",
    "migration.destination.password=\${spring.datasource.password}",
])
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
class ChatMigrationTest {

    @Autowired
    private lateinit var environment: Environment

    @Autowired
    private lateinit var migration: ChatMigration

    @Autowired
    private lateinit var jdbc: JdbcTemplate

    @Autowired
    private lateinit var pushTokens: MobilePushTokenService

    @Autowired
    private lateinit var objectMapper: ObjectMapper

    /**
     * One client serves every request of the class; nothing here checks status codes, so an error
     * response only shows up as a mismatch on its body text.
     */
    private val client: HttpClient = HttpClient.newHttpClient()

    /**
     * Builds a request for any HTTP method: a null body sends no body and no Content-Type, and a
     * null token sends no Authorization header. It returns the response body whatever the status.
     */
    private fun send(method: String, url: String, token: String? = null, body: String? = null): String {
        val request = HttpRequest.newBuilder(URI(url))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        body?.let { request.header("Content-Type", "application/json") }
        token?.let { request.header("Authorization", "Bearer $it") }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body()
    }

    /** Calls the chat service's internal API. */
    private fun internal(path: String, body: String): String =
        send("POST", "http://localhost:${environment.getRequiredProperty("local.server.port")}/internal/$path", body = body)

    /**
     * Signs in through the sign-in stub as a fixed profile of the test tenant, then calls the
     * actuator health endpoint with the returned body as the bearer token.
     */
    private fun health(): String {
        val token = send("POST", "http://localhost:${TestServers.signInPort}/token?profileId=PROFILE,7100000001&tenantId=$TENANT")
        return send("GET", "http://localhost:${environment.getRequiredProperty("local.server.port")}/actuator/health", token)
    }

    /**
     * The condition is checked before each sleep, so one that already holds returns at once. The
     * deadline is checked only after a failed check, and then fails with an IllegalStateException.
     * Because of that order, the last check can come up to one 200 ms sleep after the timeout.
     * nanoTime keeps wall-clock changes out of the wait.
     */
    private fun awaitUntil(timeout: Duration, condition: () -> Boolean) {
        val end = System.nanoTime() + timeout.toNanos()
        while (!condition()) {
            check(System.nanoTime() < end) { "condition not met within $timeout" }
            Thread.sleep(200)
        }
    }

    /** The migration's part of the health check. */
    private fun migrationHealth(): JsonNode = ObjectMapper().readTree(health())["components"]["chatMigration"]

    /**
     * Waits up to two minutes, polling every 200 ms; each poll signs in again.
     */
    private fun awaitMigrated() = awaitUntil(Duration.ofSeconds(120)) { migrationHealth()["status"].asText() == "UP" }

    /**
     * The table name is spliced into the SQL, so only the fixed names of these tests are passed.
     * The non-null assertion holds because COUNT(*) always yields one row.
     */
    private fun count(table: String): Int = jdbc.queryForObject("SELECT COUNT(*) FROM $table", Int::class.java)!!

    @Test
    fun `copies the chats, messages, read dates, settings and push tokens, and reports through the health check`() {
        awaitMigrated()
        // Besides UP, the detail text must name the final status, the same one the resume test
        // rewinds from.
        assertEquals("MIGRATION_FINISHED", migrationHealth()["details"]["Chat migration status"].asText())

        assertEquals("Migrated team", jdbc.queryForObject("SELECT title FROM chat WHERE id = ?", String::class.java, CHAT))
        // This counts the whole table, not only CHAT's rows, which works because the source holds
        // one chat (see the count of 1 in the resume test).
        assertEquals(3, count("chat_participant"))
        // the last message is the newest user message
        assertEquals(UUID.fromString("a0000000-0000-4000-8000-000000000002"),
            jdbc.queryForObject("SELECT last_message_id FROM chat WHERE id = ?", UUID::class.java, CHAT))
        // Only user messages are compared, in creation order, so messages of other types in the
        // chat are left out.
        assertEquals(listOf("Welcome", "Thanks"), jdbc.queryForList(
            "SELECT message FROM chat_message WHERE chat_id = ? AND message_type = 'USER_MESSAGE' ORDER BY created_at",
            String::class.java, CHAT))
        assertEquals(listOf("PROFILE,7100000002"),
            jdbc.queryForList("SELECT profile_id FROM chat_settings WHERE muted", String::class.java))
        // a participant and the settings changed after they were created
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM (SELECT created_at, updated_at FROM chat_participant "
            + "UNION ALL SELECT created_at, updated_at FROM chat_settings) t WHERE created_at > updated_at", Int::class.java))
        // Compared as a set because the query has no ORDER BY.
        assertEquals(setOf("apns-token-7100000003 IOS PROFILE,7100000003", "fcm-token-7100000002 ANDROID PROFILE,7100000002"),
            jdbc.queryForList("SELECT token || ' ' || mobile_platform || ' ' || profile_id FROM mobile_push_token",
                String::class.java).toSet())
        // the push path finds them, under the tenant of their person's chats
        assertEquals(listOf("apns-token-7100000003" to TENANT), pushTokens.findByProfileIds(setOf(ProfileId(7100000003)))
            .values.flatten().map { it.token to it.tenantId.value })

        // the read dates give the unread counts, the mail settings the mail delivery
        val unread = internal("messages/unread/ios", """["PROFILE,7100000003","PROFILE,7100000001"]""")
        // Checked by substring, since the order of the JSON keys is not fixed. Profile 7100000003
        // has one unread message under the migrated read dates and 7100000001 has none.
        assertTrue(unread.contains("\"PROFILE,7100000003\":1") && unread.contains("\"PROFILE,7100000001\":0"), unread)
        // This endpoint takes bare profile numbers and is compared as exact text, so the key order
        // matters here.
        assertEquals("""{"7100000001":true,"7100000002":false,"7100000003":false}""",
            internal("settings/chatNotifications", "[7100000001,7100000002,7100000003]"))
    }

    @Test
    fun `resumes after a stop at the step it stopped at, and copies the database again when it stopped during the copy`() {
        awaitMigrated()
        // Setting profile 7100000003's read date to now drops their unread count to zero. That
        // shows whether a later run copies the source value over it.
        val readDate = "UPDATE chat_read_date SET read_date = now() WHERE profile_id = 'PROFILE,7100000003'"

        // stopped after the items were sent: the copy is not done again, so a later change stays
        jdbc.update(readDate)
        // Rewinding the status to MIGRATE_ITEM_FINISHED makes health report DOWN. migrate() then
        // continues after that step instead of copying again.
        jdbc.update("UPDATE migration_status SET status = 'MIGRATE_ITEM_FINISHED'")
        assertEquals("DOWN", migrationHealth()["status"].asText())
        migration.migrate()
        awaitMigrated()
        // Still zero: the copy was skipped, so the local update survived.
        assertEquals("""{"PROFILE,7100000003":0}""",
            internal("messages/unread/ios", """["PROFILE,7100000003"]"""))

        // stopped during the copy: the tables are emptied and copied again, without duplicates
        jdbc.update("UPDATE migration_status SET status = 'MIGRATION_STARTED'")
        migration.migrate()
        awaitMigrated()
        // Per table: 1 chat, 3 participants, 2 messages, 3 read dates, 2 push tokens. These are
        // the same counts as after the first run, so nothing was doubled.
        assertEquals(listOf(1, 3, 2, 3, 2), listOf("chat", "chat_participant", "chat_message", "chat_read_date", "mobile_push_token").map(::count))
        // Back to one unread: the copied source read date replaced the local update.
        assertEquals("""{"PROFILE,7100000003":1}""",
            internal("messages/unread/ios", """["PROFILE,7100000003"]"""))
    }

    @Test
    fun `a left-chat message counts its sender as staying in a user group only when the sender stays`() {
        // The third argument is the sender's number. When the flag is true it comes back with the
        // PROFILE prefix in the staying list.
        fun staying(flag: Boolean) = objectMapper.readTree(payloadMapper(objectMapper, "LEFT_CONVERSATION",
            """{"sender_is_staying_in_user_group":$flag}""", 7100000004))["removedProfileIdsStayingInUserGroups"].map { it.asText() }
        assertEquals(listOf("PROFILE,7100000004"), staying(true))
        assertEquals(listOf<String>(), staying(false))
    }

    companion object {
        /**
         * Ids that the seeded source holds for the migrated chat and its tenant; the token request
         * and the push-token check both use this tenant.
         */
        private val CHAT = UUID.fromString("c0000000-0000-4000-8000-000000000001")
        private val TENANT = UUID.fromString("7e000000-0000-4000-8000-000000000001")

        /**
         * Started when the companion object initializes, which is before Spring reads the dynamic
         * properties. The seed script runs as one statement on the default postgres database. A
         * shutdown hook closes it, so it lives until the JVM ends rather than until the context
         * closes.
         */
        private val source: EmbeddedPostgres = EmbeddedPostgres.start().also { postgres ->
            postgres.postgresDatabase.connection.use { connection ->
                val sql = ChatMigrationTest::class.java.getResource("/migration/toro-source.sql")!!.readText()
                connection.createStatement().use { it.execute(sql) }
            }
            Runtime.getRuntime().addShutdownHook(Thread { postgres.close() })
        }

        /**
         * The port comes from briefly opening a socket on port 0, so it is free at that moment but
         * not reserved for the broker.
         */
        private val kafka: KafkaServer = KafkaServer.start(ServerSocket(0).use { it.localPort })
            .also { broker -> Runtime.getRuntime().addShutdownHook(Thread { broker.close() }) }

        /** The permission service on that broker: the migration waits until it has the republished items. */
        private val permissionPort = ServerSocket(0).use { it.localPort }
        private val permission = PermissionStandIn.start(permissionPort, kafka.bootstrapServers())

        @JvmStatic
        @DynamicPropertySource
        fun servers(registry: DynamicPropertyRegistry) {
            // Copies the shared test servers' properties, except the broker address and the
            // permission URL, which are replaced by this class's own. The registered lambdas are
            // read when the context starts. The source login is the embedded database's default
            // user.
            TestServers.properties.filterKeys { it != "spring.kafka.bootstrap-servers" && it != "just.permission.internal" }
                .forEach { (name, value) -> registry.add(name) { value } }
            registry.add("spring.kafka.bootstrap-servers") { kafka.bootstrapServers() }
            registry.add("just.permission.internal") { "http://localhost:$permissionPort/internal" }
            registry.add("migration.source.url") { source.getJdbcUrl("postgres", "postgres") }
            registry.add("migration.source.username") { "postgres" }
            registry.add("migration.source.password") { "postgres" }
        }
    }
}
