/*
 * Tests the chat REST API end to end against the running service and its test servers for
 * permissions, people groups and file storage. Requests with files go through a local multipart
 * builder that writes raw bytes, while other calls use the shared call helper; JSON answers are
 * parsed with Jackson and checked field by field. Each test makes its own profiles and waits until
 * the permission server knows them, so the chat service's checks can see them. Group membership,
 * message authors and permissions arrive asynchronously, so tests poll with awaitUntil before
 * asserting on them.
 */
package de.braretix.chat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Chats through `/api/chats`: the chat list and its counters, creating, reading, renaming,
 * deleting and restoring a chat and its icon, read state and mute, and the participants.
 */
class ChatApiTest : ChatServiceTest() {

    /**
     * One mapper and one HTTP client serve every test; the client is used only by the byte-based
     * multipart helper.
     */
    private val json = ObjectMapper()
    private val client = HttpClient.newHttpClient()
    private val permission = "http://localhost:${TestServers.permissionPort}/internal"
    private val people = "http://localhost:${TestServers.people.port()}/internal"
    private val drive = "http://localhost:${TestServers.drive.port()}"

    /** A part of a multipart body: a field, a JSON part or a file. */
    private class Part(val name: String, val content: ByteArray, val contentType: String? = null, val fileName: String? = null)

    /**
     * A JSON part has neither file name nor extra header beyond its content type.
     */
    private fun jsonPart(name: String, content: String) = Part(name, content.toByteArray(), "application/json")

    /**
     * An 8×8 black RGB image written as PNG, a real image for the icon upload checks.
     */
    private fun png(): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun icon() = Part("icon", png(), "image/png", "icon.png")

    /** Multipart requests carry files, so they are sent as bytes. */
    private fun multipart(method: String, path: String, token: String, parts: List<Part>): HttpResponse<String> {
        // Each part gets a boundary line, a Content-Disposition with an optional filename, an
        // optional Content-Type, a blank line, its raw bytes and a CRLF. A closing boundary with
        // two trailing dashes ends the body.
        val body = ByteArrayOutputStream()
        parts.forEach { part ->
            body.write(("--$BOUNDARY\r\nContent-Disposition: form-data; name=\"${part.name}\"" +
                (part.fileName?.let { "; filename=\"$it\"" } ?: "") + "\r\n" +
                (part.contentType?.let { "Content-Type: $it\r\n" } ?: "") + "\r\n").toByteArray())
            body.write(part.content)
            body.write("\r\n".toByteArray())
        }
        body.write("--$BOUNDARY--\r\n".toByteArray())
        // Requests go to the port the running server reports in local.server.port, with the
        // caller's token as a Bearer header.
        val request = HttpRequest.newBuilder(URI("http://localhost:${environment.getRequiredProperty("local.server.port")}$path"))
            .method(method, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .header("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
            .header("Authorization", "Bearer $token")
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * A profile of this test alone (the stand-ins know each profile in one tenant), known to the
     * permission stand-in and to the chat service, both of which read it from Kafka.
     */
    private fun newProfile(): Long {
        val profile = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L)
        person(profile)
        // Waits until the permission server answers OK for the tenant role, which shows it has
        // read the profile.
        awaitUntil {
            send("POST", "$permission/check", body = """{"profileId":$profile,"roles":["TENANT#$tenant"]}""")
                .body().contains("\"OK\"")
        }
        return profile
    }

    private fun ok(response: HttpResponse<String>): JsonNode {
        assertEquals(200, response.statusCode(), response.body())
        // An empty body becomes the JSON literal null, so the result is a null node rather than a
        // parse error.
        return json.readTree(response.body().ifEmpty { "null" })
    }

    private fun createChat(token: String, type: String, participants: Map<Long, String>, title: String? = "Team",
                           vararg files: Part, chatId: UUID = UUID.randomUUID()): HttpResponse<String> {
        // Participant keys become "PROFILE,<id>", and a null title is written as JSON null. Extra
        // files follow the chat part in the order given.
        val chat = json.writeValueAsString(mapOf("title" to title, "type" to type,
            "participants" to participants.mapKeys { "PROFILE,${it.key}" }))
        return multipart("POST", "/api/chats/$chatId", token, listOf(jsonPart("chat", chat)) + files)
    }

    /**
     * The returned id text has a prefix before a comma; tests strip it with substringAfter where a
     * bare UUID is needed.
     */
    private fun groupChat(token: String, vararg participants: Pair<Long, String>): String =
        ok(createChat(token, "MULTI_USER_CHAT", mapOf(*participants)))["id"].asText()

    /** Posts a message; the author's profile reaches the chat service through Kafka. */
    private fun postMessage(token: String, chatId: String) {
        val id = UUID.randomUUID()
        // Retried with the same message id until accepted, since the author may not yet be known
        // to the service.
        awaitUntil { call("POST", "/api/chats/$chatId/messages?id=$id&message=hello", token).statusCode() == 200 }
    }

    private fun chat(token: String, chatId: String) = ok(call("GET", "/api/chats/$chatId", token))

    private fun unreadCount(token: String) = ok(call("GET", "/api/chats/unreadMessageCount", token)).asInt()

    @Test
    fun `lists the chats of a profile and counts its unread messages`() {
        val me = newProfile()
        val other = newProfile()
        val chatId = groupChat(signIn(me), me to "MANAGER", other to "WRITER")
        postMessage(signIn(other), chatId)

        val chats = ok(call("GET", "/api/chats/?page=0&pageSize=10", signIn(me)))
        assertEquals(listOf(chatId), chats["content"].map { it["id"].asText() })
        // The other profile's message is unread for me but not for its author, so the list shows 1
        // and the totals are 1 and 0.
        assertEquals(1, chats["content"][0]["messageUnreadCount"].asInt(), chats.toString())
        assertEquals(1, unreadCount(signIn(me)))
        assertEquals(0, unreadCount(signIn(other)))
    }

    @Test
    fun `the chat list holds the chats with messages, latest first, page by page, also those of the caller's groups`() {
        val me = newProfile()
        val other = newProfile()
        val member = newProfile()
        val group = UUID.randomUUID()
        send("PUT", "$people/userGroups/$group", body = """{"tenantId":"$tenant","name":"Group","isAllTenantUsersGroup":false}""")
        send("PUT", "$people/userGroups/$group/members/$member")
        val token = signIn(me)
        // This one-on-one chat has no messages, so the list, which holds only chats with messages,
        // must leave it out.
        ok(call("GET", "/api/chats/oneOnOne/PROFILE,$other", token))
        val older = groupChat(token, me to "MANAGER", other to "WRITER")
        postMessage(token, older)
        // The new group chat's participants are replaced to add the group; the PUT answers with
        // the participant list, whose first entry carries the chat id.
        val newer = ok(call("PUT", "/api/chats/${groupChat(token, me to "MANAGER")}/participants", token,
            """{"PROFILE,$me":"MANAGER","USER_GROUP,$group":"WRITER"}"""))[0]["chatId"].asText()
        postMessage(token, newer)
        fun list(token: String, query: String = "") =
            ok(call("GET", "/api/chats/?$query", token))["content"].map { it["id"].asText() }

        assertEquals(listOf(newer, older), list(token))
        // With one chat per page, page 1 holds the second newest chat; a page size of 1000 comes
        // back as 100.
        assertEquals(listOf(older), list(token, "page=1&pageSize=1"))
        assertEquals(100, ok(call("GET", "/api/chats/?pageSize=1000", token))["size"].asInt())
        // The group member sees the newer chat only through its group, which is resolved
        // asynchronously, hence the poll.
        awaitUntil { list(signIn(member)) == listOf(newer) }
        assertEquals(1, unreadCount(signIn(member)))

        assertEquals(1, unreadCount(signIn(other)))
        // Deleting the older chat takes it out of the list and clears the other profile's unread
        // count, which came from that chat alone.
        ok(call("DELETE", "/api/chats/$older", token))
        assertEquals(listOf(newer), list(token))
        assertEquals(0, unreadCount(signIn(other)))
    }

    @Test
    fun `creates a group chat with an icon and a one-on-one chat, and finds the one-on-one chat by partner`() {
        val me = newProfile()
        val other = newProfile()
        val token = signIn(me)

        val group = ok(createChat(token, "MULTI_USER_CHAT", mapOf(me to "MANAGER", other to "WRITER"), "Team", icon()))
        assertEquals("Team", group["title"].asText())
        // The icon id has a prefix before a comma, and the part after it is the document id the
        // storage server serves.
        val download = send("GET", "$drive/api/documents/${group["iconId"].asText().substringAfter(",")}/download")
        assertEquals(200, download.statusCode())

        val oneOnOne = ok(createChat(token, "ONE_ON_ONE", mapOf(me to "MANAGER", other to "MANAGER"), null))
        assertEquals("ONE_ON_ONE", oneOnOne["type"].asText())
        // Asking for the partner's one-on-one chat returns the existing chat.
        assertEquals(oneOnOne["id"], ok(call("GET", "/api/chats/oneOnOne/PROFILE,$other", token))["id"])

        val third = newProfile()
        // With no chat yet for this pair the same call creates one, and later calls from either
        // side return that chat.
        val created = ok(call("GET", "/api/chats/oneOnOne/PROFILE,$third", token))["id"]
        assertNotEquals(oneOnOne["id"], created)
        assertEquals(created, ok(call("GET", "/api/chats/oneOnOne/PROFILE,$third", token))["id"])
        assertEquals(created, ok(call("GET", "/api/chats/oneOnOne/PROFILE,$me", signIn(third)))["id"])
    }

    @Test
    fun `gets, renames, deletes and restores a chat`() {
        val me = newProfile()
        val token = signIn(me)
        val chatId = groupChat(token, me to "MANAGER", newProfile() to "WRITER")

        assertEquals("Team", chat(token, chatId)["title"].asText())
        assertEquals("Renamed", ok(call("PUT", "/api/chats/$chatId?title=Renamed", token))["title"].asText())
        assertEquals("Renamed", chat(token, chatId)["title"].asText())

        ok(call("DELETE", "/api/chats/$chatId", token))
        // A deleted chat answers 404, not 403, to its own manager.
        assertEquals(404, call("GET", "/api/chats/$chatId", token).statusCode())

        // restoring needs the right to manage the tenant
        assertEquals(403, call("GET", "/api/chats/$chatId/restore", token).statusCode())
        // Granting MANAGE on the tenant makes the same restore call succeed; the restored chat
        // keeps its new title.
        send("PUT", "$permission/roleAssignments/TENANT,$tenant", body = """{"MANAGE":["PROFILE#$me"]}""").also { assertTrue(it.statusCode() in 200..299, it.body()) }
        ok(call("GET", "/api/chats/$chatId/restore", token))
        assertEquals("Renamed", chat(token, chatId)["title"].asText())
    }

    @Test
    fun `sets, replaces and removes the icon of a group chat through drive`() {
        val me = newProfile()
        val token = signIn(me)
        val chatId = groupChat(token, me to "MANAGER", newProfile() to "WRITER")
        assertTrue(chat(token, chatId)["iconId"].isNull)

        // Uploading twice gives two different documents, and the first is deleted from storage
        // once replaced.
        val first = ok(multipart("POST", "/api/chats/$chatId/chatIcon", token, listOf(icon())))["iconId"].asText().substringAfter(",")
        val second = ok(multipart("POST", "/api/chats/$chatId/chatIcon", token, listOf(icon())))["iconId"].asText().substringAfter(",")
        assertNotEquals(first, second)
        assertEquals(404, send("GET", "$drive/api/documents/$first/download").statusCode())
        assertEquals(200, send("GET", "$drive/api/documents/$second/download").statusCode())

        // Removing the icon answers with a null iconId and deletes the document from storage.
        assertTrue(ok(call("DELETE", "/api/chats/$chatId/chatIcon", token))["iconId"].isNull)
        assertEquals(404, send("GET", "$drive/api/documents/$second/download").statusCode())
        assertTrue(chat(token, chatId)["iconId"].isNull)
    }

    @Test
    fun `marks a chat as read and unread, and mutes and unmutes it`() {
        val me = newProfile()
        val other = newProfile()
        val chatId = groupChat(signIn(me), me to "MANAGER", other to "WRITER")
        postMessage(signIn(other), chatId)
        assertEquals(1, unreadCount(signIn(me)))

        // Truncated to milliseconds so the stored and returned read date equals the sent value
        // exactly.
        val readAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        assertEquals(readAt, Instant.parse(ok(call("POST", "/api/chats/$chatId/markAsRead", signIn(me), "\"$readAt\"")).asText()))
        assertEquals(readAt, Instant.parse(ok(call("GET", "/api/chats/$chatId/readDate", signIn(me))).asText()))
        assertEquals(0, unreadCount(signIn(me)))
        assertEquals(0, chat(signIn(me), chatId)["messageUnreadCount"].asInt())

        // Marked as unread, the chat sets markedAsUnread; the count comes back to 1 only through
        // the new message.
        ok(call("POST", "/api/chats/$chatId/markAsUnread", signIn(me)))
        assertTrue(chat(signIn(me), chatId)["markedAsUnread"].asBoolean())
        postMessage(signIn(other), chatId)
        assertEquals(1, unreadCount(signIn(me)))

        ok(call("POST", "/api/chats/$chatId/settings/mute", signIn(me)))
        // Muting is per profile: the other participant's chat stays unmuted.
        assertTrue(chat(signIn(me), chatId)["chatSettings"]["muted"].asBoolean())
        assertFalse(chat(signIn(other), chatId)["chatSettings"]["muted"].asBoolean())
        ok(call("POST", "/api/chats/$chatId/settings/unmute", signIn(me)))
        assertFalse(chat(signIn(me), chatId)["chatSettings"]["muted"].asBoolean())
    }

    @Test
    fun `gets and sets the participants, with a user group, and leaves a chat`() {
        val me = newProfile()
        val other = newProfile()
        val member = newProfile()
        val group = UUID.randomUUID()
        send("PUT", "$people/userGroups/$group", body = """{"tenantId":"$tenant","name":"Group","isAllTenantUsersGroup":false}""")
        send("PUT", "$people/userGroups/$group/members/$member")
        val chatId = groupChat(signIn(me), me to "MANAGER", other to "WRITER")

        // Setting participants replaces the whole set; the answer and a later GET by another
        // participant must both equal it.
        val participants = ok(call("PUT", "/api/chats/$chatId/participants", signIn(me),
            """{"PROFILE,$me":"MANAGER","PROFILE,$other":"READER","USER_GROUP,$group":"WRITER"}"""))
        val expected = mapOf("PROFILE,$me" to "MANAGER", "PROFILE,$other" to "READER", "USER_GROUP,$group" to "WRITER")
        assertEquals(expected, participants.associate { it["id"].asText() to it["permissionType"].asText() })
        assertEquals(expected, ok(call("GET", "/api/chats/$chatId/participants", signIn(other)))
            .associate { it["id"].asText() to it["permissionType"].asText() })
        awaitUntil { call("GET", "/api/chats/$chatId", signIn(member)).statusCode() == 200 }

        // After leaving, the profile has no access, and only its entry is gone from the
        // participants.
        ok(call("DELETE", "/api/chats/$chatId/leave", signIn(other)))
        assertEquals(403, call("GET", "/api/chats/$chatId", signIn(other)).statusCode())
        assertEquals(setOf("PROFILE,$me", "USER_GROUP,$group"),
            ok(call("GET", "/api/chats/$chatId/participants", signIn(me))).map { it["id"].asText() }.toSet())
    }

    @Test
    fun `refuses an empty or too long group chat title, an existing chat id and an icon that is no image`() {
        val me = newProfile()
        val token = signIn(me)
        val participants = mapOf(me to "MANAGER", newProfile() to "WRITER")
        val textFile = Part("icon", "no image".toByteArray(), "text/plain", "icon.txt")
        assertEquals(400, createChat(token, "MULTI_USER_CHAT", participants, "").statusCode())
        // Both an empty title and one of 251 characters are refused.
        assertEquals(400, createChat(token, "MULTI_USER_CHAT", participants, "x".repeat(251)).statusCode())
        val refused = UUID.randomUUID()
        // The icon is not an image, so creation is refused and no chat is stored under that id,
        // shown by the 404.
        assertEquals(400, createChat(token, "MULTI_USER_CHAT", participants, "Team", textFile, chatId = refused).statusCode())
        assertEquals(404, call("GET", "/api/chats/$refused", token).statusCode())

        val chatId = groupChat(token, *participants.toList().toTypedArray())
        // Creating again with the id of an existing chat is refused with 400.
        assertEquals(400, createChat(token, "MULTI_USER_CHAT", participants, chatId = UUID.fromString(chatId.substringAfter(","))).statusCode())
        assertEquals(400, call("PUT", "/api/chats/$chatId?title=", token).statusCode())
        assertEquals(400, call("PUT", "/api/chats/$chatId?title=${"x".repeat(251)}", token).statusCode())
        assertEquals("Team", chat(token, chatId)["title"].asText())

        // A failed icon upload keeps the icon that was set before, and its document still
        // downloads.
        val iconId = ok(multipart("POST", "/api/chats/$chatId/chatIcon", token, listOf(icon())))["iconId"]
        assertEquals(400, multipart("POST", "/api/chats/$chatId/chatIcon", token, listOf(textFile)).statusCode())
        assertEquals(iconId, chat(token, chatId)["iconId"])
        assertEquals(200, send("GET", "$drive/api/documents/${iconId.asText().substringAfter(",")}/download").statusCode())
    }

    @Test
    fun `a one-on-one chat is one per pair of profiles, has exactly two and neither title nor icon`() {
        val me = newProfile()
        val other = newProfile()
        val third = newProfile()
        val token = signIn(me)
        // A one-on-one chat needs exactly two participants including the caller, and the caller
        // cannot open one with itself.
        assertEquals(400, createChat(token, "ONE_ON_ONE", mapOf(me to "MANAGER", other to "MANAGER", third to "MANAGER")).statusCode())
        assertEquals(400, createChat(token, "ONE_ON_ONE", mapOf(other to "MANAGER", third to "MANAGER")).statusCode())
        assertEquals(400, call("GET", "/api/chats/oneOnOne/PROFILE,$me", token).statusCode())

        // an icon sent along is left out
        val chatId = ok(createChat(token, "ONE_ON_ONE", mapOf(me to "MANAGER", other to "MANAGER"), null, icon()))["id"].asText()
        // A second one-on-one chat for the same pair is refused whichever of the two asks.
        assertEquals(400, createChat(token, "ONE_ON_ONE", mapOf(me to "MANAGER", other to "MANAGER")).statusCode())
        assertEquals(400, createChat(signIn(other), "ONE_ON_ONE", mapOf(me to "MANAGER", other to "MANAGER")).statusCode())
        // A one-on-one chat cannot be renamed or given or cleared an icon.
        assertEquals(400, call("PUT", "/api/chats/$chatId?title=Renamed", token).statusCode())
        assertEquals(400, multipart("POST", "/api/chats/$chatId/chatIcon", token, listOf(icon())).statusCode())
        assertEquals(400, call("DELETE", "/api/chats/$chatId/chatIcon", token).statusCode())
    }

    @Test
    fun `own messages are not unread, and a read date moves neither back nor into the future`() {
        val me = newProfile()
        val chatId = groupChat(signIn(me), me to "MANAGER", newProfile() to "WRITER")
        postMessage(signIn(me), chatId)
        assertEquals(0, unreadCount(signIn(me)))
        // Without a read date the body is empty.
        assertEquals(null, call("GET", "/api/chats/$chatId/readDate", signIn(me)).body().ifEmpty { null })

        val future = Instant.now().plus(1, ChronoUnit.DAYS)
        // A future read date is stored as at most now, and an earlier one keeps the stored date.
        val stored = Instant.parse(ok(call("POST", "/api/chats/$chatId/markAsRead", signIn(me), "\"$future\"")).asText())
        assertFalse(stored.isAfter(Instant.now()))
        val earlier = stored.minus(1, ChronoUnit.HOURS)
        assertEquals(stored, Instant.parse(ok(call("POST", "/api/chats/$chatId/markAsRead", signIn(me), "\"$earlier\"")).asText()))
    }

    @Test
    fun `only a direct participant can leave a chat`() {
        val me = newProfile()
        val member = newProfile()
        val group = UUID.randomUUID()
        send("PUT", "$people/userGroups/$group", body = """{"tenantId":"$tenant","name":"Group","isAllTenantUsersGroup":false}""")
        send("PUT", "$people/userGroups/$group/members/$member")
        val chatId = groupChat(signIn(me), me to "MANAGER")
        ok(call("PUT", "/api/chats/$chatId/participants", signIn(me), """{"PROFILE,$me":"MANAGER","USER_GROUP,$group":"WRITER"}"""))
        awaitUntil { call("GET", "/api/chats/$chatId", signIn(member)).statusCode() == 200 }

        // A member who reaches the chat only through a group cannot leave it (400), and a profile
        // with no access is refused (403).
        assertEquals(400, call("DELETE", "/api/chats/$chatId/leave", signIn(member)).statusCode())
        assertEquals(403, call("DELETE", "/api/chats/$chatId/leave", signIn(newProfile())).statusCode())
    }

    companion object {
        private const val BOUNDARY = "chat-api-test-boundary"
    }
}
