/*
 * Exercises the service's background work through the running application and its test servers:
 * push delivery to a gateway that rejects the licence, the licence node in ZooKeeper, the internal
 * push-token and settings endpoints, the unread-chat mail job and three clean-up services. The two
 * @Order tests run first and in order, because the first leaves push sending disabled and the
 * second re-enables it by changing the licence node; JUnit runs tests without @Order after them.
 * Log assertions count phrases in output captured by OutputCaptureExtension, and the clean-up
 * tests call the services directly after backdating rows with JdbcTemplate, so nothing waits for a
 * schedule.
 */
package de.braretix.chat

import de.braretix.chat.business.ChatCleanupService
import de.braretix.chat.business.PinnedChatMessageCleanupService
import de.braretix.chat.business.RemovedEntitiesForSyncCleanupService
import de.braretix.chat.config.ChatConfigProperties
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.service.MobilePushTokenService
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.RetryOneTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.jdbc.core.JdbcTemplate

/**
 * The service's jobs that run without a user asking: mobile push through Juno (refused at the
 * licence gate), the licence node in ZooKeeper, the internal mobile and settings API, the
 * unread-chat mail job and the scheduled clean-ups.
 */
@ExtendWith(OutputCaptureExtension::class)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class BackgroundJobsTest : ChatServiceTest() {

    /**
     * Services and configuration are injected from the running application so the tests can call
     * jobs directly and change the mail schedule at runtime.
     */
    @Autowired
    private lateinit var pushTokens: MobilePushTokenService

    @Autowired
    private lateinit var chatConfig: ChatConfigProperties

    @Autowired
    private lateinit var chatCleanup: ChatCleanupService

    @Autowired
    private lateinit var pinCleanup: PinnedChatMessageCleanupService

    @Autowired
    private lateinit var syncCleanup: RemovedEntitiesForSyncCleanupService

    @Autowired
    private lateinit var jdbc: JdbcTemplate

    /** Profile ids of this test alone: the chat service keeps profiles across tenants. */
    private fun newProfile(): Long =
        ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L).also { person(it) }

    /**
     * Only the part named "chat" gets a JSON content type; the id and message parts go as plain
     * form fields. The closing boundary ends the body after the last part.
     */
    private fun multipart(vararg parts: Pair<String, String>): String = parts.joinToString("") { (name, content) ->
        "--$BOUNDARY\r\nContent-Disposition: form-data; name=\"$name\"\r\n" +
            (if (name == "chat") "Content-Type: application/json\r\n" else "") + "\r\n$content\r\n"
    } + "--$BOUNDARY--\r\n"

    /** A chat that the first participant manages and the others write in. */
    private fun createChat(token: String, vararg participants: Long): String {
        val chatId = UUID.randomUUID().toString()
        // The first profile is MANAGER and every later one WRITER, so createChat(token, a, b)
        // gives {"PROFILE,a":"MANAGER","PROFILE,b":"WRITER"}.
        val roles = participants.mapIndexed { i, it -> "\"PROFILE,$it\":\"${if (i == 0) "MANAGER" else "WRITER"}\"" }
        val chat = """{"title":"Team","type":"MULTI_USER_CHAT","participants":{${roles.joinToString(",")}}}"""
        val response = call("POST", "/api/chats/$chatId", token, multipart("chat" to chat), MULTIPART)
        assertEquals(200, response.statusCode(), response.body())
        return chatId
    }

    /** Posts a message and returns its id; the author's profile reaches the service through Kafka. */
    private fun post(token: String, chatId: String, text: String): String {
        val id = UUID.randomUUID().toString()
        // Posting is retried with the same id until it returns 200, since the author may not yet
        // be known to the service when the first attempt is made.
        awaitUntil {
            call("POST", "/api/chats/$chatId/messages", token, multipart("id" to id, "message" to text), MULTIPART)
                .statusCode() == 200
        }
        return id
    }

    /**
     * Accepts any 2xx status and shows the status and body when the assertion fails.
     */
    private fun ok(response: HttpResponse<String>) =
        assertTrue(response.statusCode() in 200..299, "${response.statusCode()} ${response.body()}")

    /** How often the log says that Juno refused a push for the licence. */
    private fun refusals(output: CapturedOutput): Int =
        output.out.split("push notifications failed: Juno login failed with LICENSE_INVALID").size - 1

    /**
     * The push gateway test server counts the login attempts it has seen and returns that number
     * as plain text.
     */
    private fun apnsLogins(): Long = send("GET", "http://localhost:${TestServers.junoPort}/apns/v1/loginAttempts").body().toLong()

    private fun registerIosToken(profile: Long) {
        // Registers an iOS push token named after the profile, so later deletions can be checked
        // by which profiles still have a token.
        pushTokens.registerPushToken("token-$profile", MobilePlatform.IOS, null, ProfileId(profile), TenantId(tenant),
            Locale.GERMAN, false)
    }

    @Test
    @Order(1)
    fun `a new message to a participant with a push token runs the push path to Juno, which refuses the licence, and sending stops`(
        output: CapturedOutput,
    ) {
        val author = newProfile()
        val recipient = newProfile()
        val token = signIn(author)
        val chatId = createChat(token, author, recipient)
        registerIosToken(recipient)
        // The login count is read before posting, so the later comparison shows this test's
        // message caused a login.
        val before = apnsLogins()

        post(token, chatId, "hello")
        // Splitting on the phrase gives one more piece than it has matches, so "aXbXc" split on
        // "X" has 3 pieces and 2 matches; both the refusal and the fatal-error log must appear.
        awaitUntil { refusals(output) > 0 && output.out.contains("Received fatal Just license error") }
        assertTrue(apnsLogins() > before)

        // sending is disabled: the next message fails without logging in
        Thread.sleep(1000)
        // After the one-second pause the counts are taken again, so the second post must add a
        // refusal without adding a login.
        val logins = apnsLogins()
        val refused = refusals(output)
        post(token, chatId, "again")
        awaitUntil { refusals(output) > refused }
        assertEquals(logins, apnsLogins())
    }

    @Test
    @Order(2)
    fun `changing the licence node in ZooKeeper makes the push path log in to Juno again, and it is refused again`(
        output: CapturedOutput,
    ) {
        val author = newProfile()
        val recipient = newProfile()
        val token = signIn(author)
        val chatId = createChat(token, author, recipient)
        registerIosToken(recipient)
        post(token, chatId, "refused")
        awaitUntil { refusals(output) > 0 }
        val before = apnsLogins()
        // Counts fatal licence errors so far, so the final wait needs a new one caused by the
        // retry after the licence changed.
        fun fatalErrors() = output.out.split("Received fatal Just license error").size - 1
        val fatal = fatalErrors()

        // The client is closed by use after the write; the node gets random bytes, so its data
        // differs from any earlier run and the change is seen.
        CuratorFrameworkFactory.newClient(TestServers.zooKeeper.connectString(), RetryOneTime(100)).use { zooKeeper ->
            zooKeeper.start()
            val licence = "licence-${UUID.randomUUID()}".toByteArray()
            // The node may be absent on a fresh server, so it is created with its parents;
            // otherwise only its data is replaced.
            if (zooKeeper.checkExists().forPath(LICENCE_NODE) == null) {
                zooKeeper.create().creatingParentsIfNeeded().forPath(LICENCE_NODE, licence)
            } else {
                zooKeeper.setData().forPath(LICENCE_NODE, licence)
            }
        }
        awaitUntil { output.out.contains("Just license changed, retry logging into Juno") }
        post(token, chatId, "after the licence changed")
        // A new login proves the licence change re-enabled sending, and a new fatal error proves
        // the gateway refused it again.
        awaitUntil { apnsLogins() > before }
        awaitUntil { fatalErrors() > fatal }
    }

    @Test
    fun `the internal API counts unread messages for iOS per profile and deletes push tokens by profile and by tenant`() {
        val author = newProfile()
        val reader = newProfile()
        val other = newProfile()
        val token = signIn(author)
        post(token, createChat(token, author, reader, other), "one")

        // The author wrote the only message, so only the reader has one unread; the author's own
        // message is not counted.
        val counts = call("POST", "/internal/messages/unread/ios", body = """["PROFILE,$reader","PROFILE,$author"]""")
        assertEquals(200, counts.statusCode(), counts.body())
        assertTrue(counts.body().contains("\"PROFILE,$reader\":1"), counts.body())
        assertFalse(counts.body().contains("\"PROFILE,$author\":1"), counts.body())

        listOf(author, reader, other).forEach(::registerIosToken)
        // Reads back which of the three profiles still have a push token, as plain ids.
        fun tokens() = pushTokens.findByProfileIds(setOf(author, reader, other).mapTo(HashSet()) { ProfileId(it) }).keys
            .map { it.value }.toSet()
        // Deleting by profile removes only that profile's token; deleting by tenant removes the
        // rest, and a call with neither parameter is refused with 400.
        ok(call("DELETE", "/internal/push?profileId=PROFILE,$reader"))
        assertEquals(setOf(author, other), tokens())
        ok(call("DELETE", "/internal/push?tenantId=TENANT,$tenant"))
        assertEquals(emptySet<Long>(), tokens())
        assertEquals(400, call("DELETE", "/internal/push").statusCode())
    }

    @Test
    fun `the internal API reads and changes the mail delivery settings`() {
        val on = newProfile()
        val off = newProfile()
        // The whole body is compared as a string, so the keys must come back in request order;
        // delivery is off until enabled.
        assertEquals("""{"$on":false,"$off":false}""",
            call("POST", "/internal/settings/chatNotifications", body = "[$on,$off]").body())

        ok(call("POST", "/internal/settings/chatNotifications/$on/enable"))
        ok(call("POST", "/internal/settings/chatNotifications/$off/enable"))
        // Enabling and then disabling the second profile shows the last call wins.
        ok(call("POST", "/internal/settings/chatNotifications/$off/disable"))
        assertEquals("""{"$on":true,"$off":false}""",
            call("POST", "/internal/settings/chatNotifications", body = "[$on,$off]").body())
    }

    @Test
    fun `the unread-chat mail job mails a profile with delivery on about its unread chats, and none with it off`() {
        val author = newProfile()
        val on = newProfile()
        val off = newProfile()
        ok(call("POST", "/internal/settings/chatNotifications/$on/enable"))
        val token = signIn(author)
        post(token, createChat(token, author, on, off), "unread")

        fun mails(profile: Long) =
            send("GET", "http://localhost:${TestServers.notification.port()}/internal/notifications?receiver=PROFILE,$profile").body()
        // The schedule is set to every second and put back in finally, so a failed wait does not
        // leave the job running each second for other tests.
        val cron = chatConfig.mailCron
        try {
            chatConfig.mailCron = "* * * * * *"
            // Either the English or the German subject counts, since the mail's language is not
            // fixed by this test.
            awaitUntil { mails(on).contains("Unread chat messages") || mails(on).contains("Ungelesene") }
            // the next runs do not mail the same unread message again
            Thread.sleep(2500)
        } finally {
            chatConfig.mailCron = cron
        }
        // Whitespace is stripped so a pretty-printed empty array still equals "[]"; the profile
        // with delivery on must have exactly one mail despite several runs.
        assertEquals("[]", mails(off).filterNot { it.isWhitespace() })
        assertEquals(1, mails(on).split("\"receivers\"").size - 1, mails(on))
    }

    @Test
    fun `the chat clean-up removes a chat deleted longer ago than cleanup-after, and keeps a recent one`() {
        val manager = newProfile()
        val token = signIn(manager)
        val old = createChat(token, manager, newProfile())
        val recent = createChat(token, manager, newProfile())
        listOf(old, recent).forEach { ok(call("DELETE", "/api/chats/$it", token)) }
        // The old chat's deletion is backdated to cleanupAfter plus 60 seconds, so it is past the
        // limit however long the test takes, while the recent one is not.
        jdbc.update("UPDATE chat_deletion SET created_at = ? WHERE chat_id = ?",
            java.sql.Timestamp.from(Instant.now().minus(chatConfig.cleanupAfter).minusSeconds(60)), UUID.fromString(old))

        // Called directly so the result can be checked at once, without waiting for a schedule.
        chatCleanup.startChatCleanup()

        fun rows(chatId: String) = jdbc.queryForObject("SELECT COUNT(*) FROM chat WHERE id = ?", Int::class.java, UUID.fromString(chatId))
        assertEquals(0, rows(old))
        assertEquals(1, rows(recent))
    }

    @Test
    fun `an expired pin is unpinned by the pin clean-up, and the sync clean-up drops it and a removed participant a month later`() {
        val manager = newProfile()
        val writer = newProfile()
        val removed = newProfile()
        val token = signIn(manager)
        val chatId = createChat(token, manager, writer, removed)
        val chat = UUID.fromString(chatId)
        val messageId = post(token, chatId, "pin me")
        // The pin expires one second from now; the sleep then waits until that instant plus 100
        // ms, or only 100 ms if it has already passed.
        val expiresAt = Instant.now().plusSeconds(1)
        val pinned = call("POST", "/api/chats/$chatId/messages/$messageId/pin?expiresAt=$expiresAt", token)
        assertEquals(200, pinned.statusCode(), pinned.body())
        // Setting the participants without the third profile removes it, which adds a
        // removed-participant row for sync.
        ok(call("PUT", "/api/chats/$chatId/participants", token, """{"PROFILE,$manager":"MANAGER","PROFILE,$writer":"WRITER"}"""))
        Thread.sleep(Duration.between(Instant.now(), expiresAt).toMillis().coerceAtLeast(0) + 100)

        pinCleanup.cleanupExpiredPinnedMessages()
        fun deletedAt() = jdbc.queryForList("SELECT deleted_at FROM pinned_chat_message WHERE chat_id = ?", chat)
            .map { it["deleted_at"] }
        // The pin clean-up marks the expired pin as deleted instead of removing its row.
        assertTrue(deletedAt().single() != null)

        fun removedParticipants() =
            jdbc.queryForObject("SELECT COUNT(*) FROM removed_participant_profile_for_sync WHERE chat_id = ?", Int::class.java, chat)
        // Right after the unpin and the removal both rows are recent, so the sync clean-up keeps
        // them.
        syncCleanup.cleanObsoleteEntries()
        assertEquals(listOf(1, 1), listOf(deletedAt().size, removedParticipants()))
        // Moving both timestamps back 31 days puts them past the age the sync clean-up drops, so
        // the second run removes both rows.
        jdbc.update("UPDATE pinned_chat_message SET deleted_at = deleted_at - INTERVAL '31 days' WHERE chat_id = ?", chat)
        jdbc.update("UPDATE removed_participant_profile_for_sync SET created_at = created_at - INTERVAL '31 days' WHERE chat_id = ?", chat)
        syncCleanup.cleanObsoleteEntries()
        assertEquals(listOf(0, 0), listOf(deletedAt().size, removedParticipants()))
    }

    companion object {
        private const val LICENCE_NODE = "/just/license"
        private const val BOUNDARY = "background-jobs-boundary"
        private const val MULTIPART = "multipart/form-data; boundary=$BOUNDARY"
    }
}
