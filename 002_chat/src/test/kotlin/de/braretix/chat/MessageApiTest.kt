/*
 * Drives the chat message endpoints end to end over HTTP: each test publishes fresh random
 * profiles, signs them in, creates its own chats and then posts and reads messages as those
 * participants. Chats and messages are created through a hand-built multipart body, and the other
 * calls use JSON bodies or query parameters. Responses are parsed with Jackson, and ids such as
 * PROFILE,<n> are cut down to the part after the comma before comparing. Posting retries with one
 * fixed message id until the service accepts it, so later steps can count on that message
 * existing.
 */
package de.braretix.chat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The messages of a chat: create, list, refresh, get, edit, delete, react, pin, forward, and the
 * chat's attachments, through `/api/chats/{chatId}/messages` as the participants use them.
 */
class MessageApiTest : ChatServiceTest() {

    /** A part of a multipart body: a field, a JSON part or a file. */
    private data class Part(val name: String, val content: String, val contentType: String? = null, val fileName: String? = null)

    /** Profile ids of this test alone: the chat service keeps profiles across tenants. */
    private fun newProfile(): Long =
        ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L).also { person(it, "User $it") }

    /**
     * Each part becomes a boundary line, a Content-Disposition with the name and an optional
     * filename, an optional Content-Type line, a blank line, the content and a CRLF, and a closing
     * boundary ends the body; Part("id", "x") yields --boundary, name="id", an empty line, then x.
     * Contents are not escaped, so no part may contain the boundary text.
     */
    private fun multipart(parts: List<Part>): String = parts.joinToString("") { part ->
        "--$BOUNDARY\r\nContent-Disposition: form-data; name=\"${part.name}\"" +
            (part.fileName?.let { "; filename=\"$it\"" } ?: "") + "\r\n" +
            (part.contentType?.let { "Content-Type: $it\r\n" } ?: "") + "\r\n${part.content}\r\n"
    } + "--$BOUNDARY--\r\n"

    /**
     * The chat id is chosen here and sent in the path, so the caller knows it without reading the
     * response.
     */
    private fun createChat(token: String, type: String, vararg participants: Long): String {
        val chatId = UUID.randomUUID().toString()
        // The first participant becomes MANAGER and every other one WRITER: participants 5 and 7
        // give {"PROFILE,5":"MANAGER","PROFILE,7":"WRITER"}; the match is by value, so a repeat of
        // the first id would also be MANAGER.
        val chat = """{"title":"Team","type":"$type","participants":{${participants.joinToString(",") {
            "\"PROFILE,$it\":\"${if (it == participants[0]) "MANAGER" else "WRITER"}\"" }}}}"""
        val response = call("POST", "/api/chats/$chatId", token, multipart(listOf(Part("chat", chat, "application/json"))), MULTIPART)
        assertEquals(200, response.statusCode(), response.body())
        return chatId
    }

    private fun post(token: String, chatId: String, text: String?, vararg parts: Part, id: String = UUID.randomUUID().toString()): HttpResponse<String> {
        // The id field always comes first, the message field only when text is not null, and the
        // given parts follow in order.
        val fields = listOfNotNull(Part("id", id), text?.let { Part("message", it) })
        return call("POST", "/api/chats/$chatId/messages", token, multipart(fields + parts), MULTIPART)
    }

    /** Posts a message and returns its id; the author's profile reaches the service through Kafka. */
    private fun postOk(token: String, chatId: String, text: String?, vararg parts: Part): String {
        val id = UUID.randomUUID().toString()
        // The same id is reused on every retry, so the returned id names whichever attempt
        // succeeded.
        var response = post(token, chatId, text, *parts, id = id)
        // The first check looks at the response already held; only while it is not 200 is the
        // message posted again and the new response kept, and awaitUntil fails after its default
        // 30 seconds.
        awaitUntil { response.statusCode() == 200 || post(token, chatId, text, *parts, id = id).also { response = it }.statusCode() == 200 }
        return id
    }

    private fun ok(response: HttpResponse<String>): String {
        assertEquals(200, response.statusCode(), response.body())
        return response.body()
    }

    private fun json(body: String): JsonNode = ObjectMapper().readTree(body)

    /** The uuid of a canonical id such as CHAT_MESSAGE,<uuid>. */
    private fun JsonNode.uuid(): String = asText().substringAfter(",")

    /** The message ids of a page or a list of messages. */
    private fun ids(body: String): List<String> =
        json(body).let { it["content"] ?: it }.map { it["id"].uuid() }

    @Test
    fun `creates a message with text, mentions, a cited message and attachments that land in drive`() {
        val author = newProfile()
        val other = newProfile()
        val token = signIn(author)
        val chatId = createChat(token, "MULTI_USER_CHAT", author, other)
        val cited = postOk(token, chatId, "first")

        // The text carries the mention as @[PROFILE,<id>], and the personMentions part gives its
        // display name separately as JSON.
        val body = ok(post(token, chatId, "hi @[PROFILE,$other]",
            Part("citedMessageId", cited),
            Part("personMentions", """[{"profileId":"PROFILE,$other","name":"User $other"}]""", "application/json"),
            Part("attachments", "file content", "text/plain", "notes.txt")))

        val message = json(body)
        assertEquals("hi @[PROFILE,$other]", message["message"].asText(), body)
        assertEquals(cited, message["citedMessage"]["id"].uuid(), body)
        assertEquals("User $other", message["personMentions"][0]["name"].asText(), body)
        // The attachment's document id is read back from the message and downloaded from the drive
        // test server without a token, and the download must match the uploaded content.
        val documentId = message["attachments"][0]["documentId"].uuid()
        val download = send("GET", "http://localhost:${TestServers.drive.port()}/api/documents/$documentId/download")
        assertEquals("file content", download.body())
    }

    @Test
    fun `lists the newest, older and newer messages from an offset message or time`() {
        val author = newProfile()
        val token = signIn(author)
        // a one-on-one chat has no system message about its creation
        val chatId = createChat(token, "ONE_ON_ONE", author, newProfile())
        // The four messages are posted one after another, so m1 is the oldest and m4 the newest.
        val (m1, m2, m3, m4) = (1..4).map { postOk(token, chatId, "m$it") }
        val messages = "/api/chats/$chatId/messages"

        // With limit=2 and no offset the list starts at the newest message and runs backwards: m4,
        // m3.
        assertEquals(listOf(m4, m3), ids(ok(call("GET", "$messages?limit=2", token))))
        // Without a direction the list runs to older messages and leaves out the offset message,
        // so from m3 only m2 and m1 remain.
        assertEquals(listOf(m2, m1), ids(ok(call("GET", "$messages?offsetMessageId=$m3", token))))
        // With NEWER the order turns to oldest first, and includeOffsetMessage puts m3 itself at
        // the head.
        assertEquals(listOf(m3, m4), ids(ok(call("GET", "$messages?offsetMessageId=$m3&direction=NEWER&includeOffsetMessage=true", token))))
        val m2CreatedAt = Instant.parse(json(ok(call("GET", "$messages/$m2", token)))["createDate"].asText())
        // The offset time is m2's createDate in epoch milliseconds, and the newer list from there
        // must be exactly m3 and m4.
        assertEquals(listOf(m3, m4), ids(ok(call("GET", "$messages?offsetMilliSeconds=${m2CreatedAt.toEpochMilli()}&direction=NEWER", token))))
        assertEquals(404, call("GET", "$messages?offsetMessageId=${UUID.randomUUID()}", token).statusCode())
    }

    @Test
    fun `refreshes the given messages of the chat only, at most 100 ids`() {
        val author = newProfile()
        val token = signIn(author)
        val chatId = createChat(token, "MULTI_USER_CHAT", author, newProfile())
        val otherChatId = createChat(token, "MULTI_USER_CHAT", author, newProfile())
        val mine = postOk(token, chatId, "mine")
        val foreign = postOk(token, otherChatId, "foreign")

        // The request mixes a message of this chat with one of another chat the same person is in,
        // and only the message of this chat comes back.
        val refreshed = ok(call("POST", "/api/chats/$chatId/messages/refresh", token, """{"messageIds":["$mine","$foreign"]}"""))
        assertEquals(listOf(mine), ids(refreshed))
        // These 101 random ids match no message, yet the request is refused for its count alone.
        val tooMany = (1..101).joinToString(",") { "\"${UUID.randomUUID()}\"" }
        assertEquals(400, call("POST", "/api/chats/$chatId/messages/refresh", token, """{"messageIds":[$tooMany]}""").statusCode())
    }

    @Test
    fun `gets, edits and deletes a message, only its author may edit or delete it`() {
        val author = newProfile()
        val other = newProfile()
        val token = signIn(author)
        val chatId = createChat(token, "MULTI_USER_CHAT", author, other)
        val id = postOk(token, chatId, "before")
        val message = "/api/chats/$chatId/messages/$id"
        val edit = """{"newMessageText":"after @[PROFILE,$other]","newPersonMentions":[{"profileId":"PROFILE,$other","name":"Bob"}]}"""

        val before = json(ok(call("GET", message, token)))
        assertEquals("before", before["message"].asText())
        assertTrue(before["editDate"].isNull, before.toString())
        // The other participant may read the message but gets 403 when editing it.
        assertEquals(403, call("PUT", message, signIn(other), edit).statusCode())
        // The edit replaces the text and the mentions together, and afterwards editDate is set.
        val edited = json(ok(call("PUT", message, token, edit)))
        assertEquals("after @[PROFILE,$other]", edited["message"].asText(), edited.toString())
        assertFalse(edited["editDate"].isNull, edited.toString())
        assertEquals("Bob", edited["personMentions"][0]["name"].asText(), edited.toString())

        assertEquals(403, call("DELETE", message, signIn(other)).statusCode())
        assertEquals(200, call("DELETE", message, token).statusCode())
        // A deleted message can still be fetched, now of type DELETED_MESSAGE and without its
        // former text.
        val deleted = json(ok(call("GET", message, token)))
        assertEquals("DELETED_MESSAGE", deleted["messageType"].asText(), deleted.toString())
        assertFalse(deleted.toString().contains("after"), deleted.toString())
    }

    @Test
    fun `reacts and removes a reaction, an emoji outside the allowed eight is refused`() {
        val author = newProfile()
        val other = newProfile()
        val chatId = createChat(signIn(author), "MULTI_USER_CHAT", author, other)
        val id = postOk(signIn(author), chatId, "react to me")
        val react = "/api/chats/$chatId/messages/$id/react"

        fun reactions(body: String) = json(body)["reactions"].map { it["reaction"].asText() }
        assertEquals(listOf("👍"), reactions(ok(call("PUT", "$react?reaction=%F0%9F%91%8D", signIn(other)))))
        // A second reaction by the same person replaces the first instead of adding to it.
        assertEquals(listOf("🎉"), reactions(ok(call("PUT", "$react?reaction=%F0%9F%8E%89", signIn(other)))))
        // An emoji outside the allowed set is refused with 403, not 400.
        assertEquals(403, call("PUT", "$react?reaction=%F0%9F%92%A9", signIn(other)).statusCode())
        val otherChatId = createChat(signIn(author), "MULTI_USER_CHAT", author, other)
        // The message id exists, but under another chat's path it is not found, even for its own
        // author.
        assertEquals(404, call("PUT", "/api/chats/$otherChatId/messages/$id/react?reaction=%F0%9F%91%8D", signIn(author)).statusCode())
        // DELETE takes no reaction parameter and removes the caller's reaction, leaving an empty
        // list.
        assertEquals(emptyList<String>(), reactions(ok(call("DELETE", react, signIn(other)))))
    }

    @Test
    fun `pins a message with an expiry and unpins it, in group chats only`() {
        val author = newProfile()
        val other = newProfile()
        val token = signIn(author)
        val group = createChat(token, "MULTI_USER_CHAT", author, other)
        val oneOnOne = createChat(token, "ONE_ON_ONE", author, other)
        val id = postOk(token, group, "pin me")
        val inOneOnOne = postOk(token, oneOnOne, "not me")
        val expiresAt = Instant.now().plusSeconds(3600)

        // The pin call returns the chat's pins as an array, and the expiry is sent as an ISO
        // instant in the query.
        val pinned = json(ok(call("POST", "/api/chats/$group/messages/$id/pin?expiresAt=$expiresAt", token)))
        assertEquals(id, pinned[0]["message"]["id"].uuid(), pinned.toString())
        // The expiry returned must equal the instant sent.
        assertEquals(expiresAt, Instant.parse(pinned[0]["expiresAt"].asText()), pinned.toString())
        // the pin shows in the chat and in the chat list
        assertTrue(ok(call("GET", "/api/chats/$group", signIn(other))).contains("pin me"))
        assertTrue(ok(call("GET", "/api/chats/", token)).contains("pin me"))
        // An expiry in the past is refused with 400.
        assertEquals(400, call("POST", "/api/chats/$group/messages/$id/pin?expiresAt=${Instant.now().minusSeconds(60)}", token).statusCode())
        // Pinning in a one-on-one chat is refused with 400 even without an expiry.
        assertEquals(400, call("POST", "/api/chats/$oneOnOne/messages/$inOneOnOne/pin", token).statusCode())
        val second = postOk(token, group, "pin me instead")
        // only one pin is kept: the newer one
        val replaced = json(ok(call("POST", "/api/chats/$group/messages/$second/pin", token)))
        assertEquals(listOf(second), replaced.map { it["message"]["id"].uuid() })
        // Unpinning the only pin leaves an empty array.
        assertEquals("[]", ok(call("DELETE", "/api/chats/$group/messages/$second/pin", token)))
    }

    @Test
    fun `forwards a message to a chat and to a profile, creating the one-on-one chat`() {
        val author = newProfile()
        val member = newProfile()
        val partner = newProfile()
        val token = signIn(author)
        val source = createChat(token, "MULTI_USER_CHAT", author, member)
        val target = createChat(token, "MULTI_USER_CHAT", author, member)
        val id = postOk(token, source, "pass it on", Part("attachments", "attached", "text/plain", "a.txt"))

        // One target is an existing chat and one a profile; the response holds one entry per
        // target, each with a forwarded flag.
        val forwarded = json(ok(call("POST", "/api/chats/$source/messages/$id/forward", token,
            """{"chatIds":["$target"],"profileIds":["PROFILE,$partner"]}""")))
        assertEquals(listOf(true, true), forwarded.map { it["forwarded"].asBoolean() }, forwarded.toString())
        // The one-on-one chat with the partner exists only because of the forward, and it is
        // looked up by the partner's profile.
        val oneOnOne = json(ok(call("GET", "/api/chats/oneOnOne/PROFILE,$partner", token)))["id"].uuid()
        // The partner reads the first message of that chat, which must carry both the text and the
        // attachment's file name.
        val copy = json(ok(call("GET", "/api/chats/$oneOnOne/messages", signIn(partner))))["content"][0]
        assertEquals("pass it on", copy["message"].asText(), copy.toString())
        assertEquals("a.txt", copy["attachments"][0]["fileName"].asText(), copy.toString())
        assertTrue(ok(call("GET", "/api/chats/$target/messages", token)).contains("pass it on"))
    }

    @Test
    fun `creating, renaming, adding and removing participants of and pinning in a group chat write system messages`() {
        val author = newProfile()
        val leaving = newProfile()
        val added = newProfile()
        val token = signIn(author)
        val chatId = createChat(token, "MULTI_USER_CHAT", author, leaving)
        val id = postOk(token, chatId, "pin me")
        ok(call("PUT", "/api/chats/$chatId?title=Renamed", token))
        // The participants call sends the whole new set, so the profile left out is removed and
        // the new one is added.
        ok(call("PUT", "/api/chats/$chatId/participants", token, """{"PROFILE,$author":"MANAGER","PROFILE,$added":"WRITER"}"""))
        ok(call("POST", "/api/chats/$chatId/messages/$id/pin", token))

        // The texts are in the author's own view, which speaks of the author as You.
        val expected = setOf("You created the chat \"Team\".", "You changed the title from \"Team\" to \"Renamed\".",
            "User $added was added by you.", "User $leaving was removed by you.", "You pinned a message.")
        fun systemMessages() = json(ok(call("GET", "/api/chats/$chatId/messages", token)))["content"]
            .filter { it["messageType"].asText() == "SYSTEM_MESSAGE" }.map { it["message"].asText() }.toSet()
        // Polls until five distinct system texts are present, then compares them exactly; repeated
        // texts would merge in the set.
        awaitUntil { systemMessages().size == expected.size }
        assertEquals(expected, systemMessages())
    }

    @Test
    fun `lists the chat's attachments with each filter`() {
        val author = newProfile()
        val token = signIn(author)
        val chatId = createChat(token, "MULTI_USER_CHAT", author, newProfile())
        // With no text, only the id and the three files are sent.
        postOk(token, chatId, null,
            Part("attachments", "png", "image/png", "a.png"),
            Part("attachments", "mp4", "video/mp4", "b.mp4"),
            Part("attachments", "pdf", "application/pdf", "c.pdf"))

        fun names(filter: String) = json(ok(call("GET", "/api/chats/$chatId/attachments?attachmentFilter=$filter", token)))["content"]
            .map { it["fileName"].asText() }.toSet()
        // ALL gives every file, MEDIA is images plus videos, and DOCUMENTS holds the PDF alone.
        assertEquals(setOf("a.png", "b.mp4", "c.pdf"), names("ALL"))
        assertEquals(setOf("a.png"), names("IMAGES"))
        assertEquals(setOf("b.mp4"), names("VIDEOS"))
        assertEquals(setOf("a.png", "b.mp4"), names("MEDIA"))
        assertEquals(setOf("c.pdf"), names("DOCUMENTS"))
    }

    @Test
    fun `refuses a message with an existing id, a cited message of another chat, and a file over the upload limit`() {
        val author = newProfile()
        val token = signIn(author)
        val chatId = createChat(token, "MULTI_USER_CHAT", author, newProfile())
        val otherChatId = createChat(token, "MULTI_USER_CHAT", author, newProfile())
        val existing = postOk(token, chatId, "here")
        val foreign = postOk(token, otherChatId, "there")

        // Reusing the id of a stored message is refused with 400.
        assertEquals(400, post(token, chatId, "again", id = existing).statusCode())
        val citing = UUID.randomUUID().toString()
        // Citing a message of another chat is refused with 400.
        assertEquals(400, post(token, chatId, "cites", Part("citedMessageId", foreign), id = citing).statusCode())
        // The refused message was not stored, so reading its id gives 404.
        assertEquals(404, call("GET", "/api/chats/$chatId/messages/$citing", token).statusCode())

        // One byte over the limit is enough for 413, and the body names the permitted size.
        val tooLarge = postLargeFile(token, chatId, UPLOAD_LIMIT + 1)
        assertEquals(413, tooLarge.statusCode(), tooLarge.body())
        assertEquals("""{"permittedSize":$UPLOAD_LIMIT}""", tooLarge.body())
    }

    @Test
    fun `refuses to forward from another chat than the message's, to no target, or a deleted message`() {
        val author = newProfile()
        val token = signIn(author)
        val chatId = createChat(token, "MULTI_USER_CHAT", author, newProfile())
        val otherChatId = createChat(token, "MULTI_USER_CHAT", author, newProfile())
        val id = postOk(token, chatId, "forward me")
        val deleted = postOk(token, chatId, "gone")
        ok(call("DELETE", "/api/chats/$chatId/messages/$deleted", token))
        val toOther = """{"chatIds":["$otherChatId"]}"""

        // The message belongs to chatId, so forwarding it under otherChatId's path is refused.
        assertEquals(400, call("POST", "/api/chats/$otherChatId/messages/$id/forward", token, toOther).statusCode())
        // An empty body names no target and is refused.
        assertEquals(400, call("POST", "/api/chats/$chatId/messages/$id/forward", token, "{}").statusCode())
        // A deleted message cannot be forwarded.
        assertEquals(400, call("POST", "/api/chats/$chatId/messages/$deleted/forward", token, toOther).statusCode())
        // Only user messages are counted, so the chat's own system messages do not matter; zero
        // shows none of the refused forwards arrived.
        val userMessages = json(ok(call("GET", "/api/chats/$otherChatId/messages", token)))["content"]
            .filter { it["messageType"].asText() == "USER_MESSAGE" }
        assertEquals(0, userMessages.size)
    }

    /** A message with one file of the given size, streamed. */
    private fun postLargeFile(token: String, chatId: String, size: Long): HttpResponse<String> {
        // The head holds a fresh id field and the file part's headers, and the tail closes the
        // body with the final boundary.
        val head = "--$BOUNDARY\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n${UUID.randomUUID()}\r\n" +
            "--$BOUNDARY\r\nContent-Disposition: form-data; name=\"attachments\"; filename=\"big.bin\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val tail = "\r\n--$BOUNDARY--\r\n"
        // Produces exactly size zero bytes on demand, so a body over 250MB is never held in
        // memory.
        val zeros = object : InputStream() {
            var left = size
            override fun read(): Int = if (left-- > 0) 0 else -1
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                // Fills at most what is left: with len 8192 and 3 bytes left it writes 3 and
                // returns 3.
                val n = minOf(len.toLong(), left).toInt()
                b.fill(0, off, off + n)
                left -= n
                return n
            }
        }
        // The three streams are read one after another as a single body.
        val body = SequenceInputStream(Collections.enumeration(listOf(
            ByteArrayInputStream(head.toByteArray()), zeros, ByteArrayInputStream(tail.toByteArray()))))
        // The request is built directly here so that the streamed body and its exact length can be
        // set.
        val request = HttpRequest.newBuilder(URI("http://localhost:${environment.getRequiredProperty("local.server.port")}/api/chats/$chatId/messages"))
            .header("Authorization", "Bearer $token").header("Content-Type", MULTIPART)
            .POST(HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream { body },
                head.length + size + tail.length))
            .build()
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    }

    companion object {
        /**
         * The boundary must not occur in any content sent through multipart.
         */
        private const val BOUNDARY = "message-api-test-boundary"
        private const val MULTIPART = "multipart/form-data; boundary=$BOUNDARY"

        /** just.drive.upload.upload-max-file-size of the service's settings: 250MB. */
        private const val UPLOAD_LIMIT = 250L * 1024 * 1024
    }
}
