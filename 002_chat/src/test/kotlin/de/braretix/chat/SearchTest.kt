/*
 * Checks search in the chat service. Chats and messages created through the REST API reach the
 * chat and common Solr cores, and suggest and message search show them only to callers who may see
 * them. Helpers build multipart requests for creating chats and messages and write person
 * documents straight into the common core. Because indexing is asynchronous, every test polls with
 * awaitUntil until the expected hits appear, and only then asserts what must be absent, so a slow
 * index cannot pass a negative check. Later tests remove documents from a core by hand and then
 * drive the consumer, the reindex endpoint or the health indicator to show the loss is repaired or
 * reported.
 */
package de.braretix.chat

import de.braretix.chat.kafka.KafkaConsumerContext
import de.braretix.chat.kafka.search.UpdateCommonSearchIndexConsumer
import de.braretix.chat.kafka.search.UpdateCommonSearchIndexProducer
import de.braretix.chat.search.SolrHealthIndicator
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.Date
import java.util.UUID
import kotlin.random.Random
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.OffsetSpec
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.common.TopicPartition
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.apache.solr.common.SolrInputDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.health.contributor.Status
import tools.jackson.databind.json.JsonMapper

/**
 * Uses the base class's shared context, sign-in, person creation, tenant and request and polling
 * helpers.
 */
class SearchTest : ChatServiceTest() {

    @Autowired
    private lateinit var updateCommonSearchIndexConsumer: UpdateCommonSearchIndexConsumer

    /** Profile ids of this test alone. */
    private val base = Random.nextLong(1_000_000, 1_000_000_000) * 10

    /**
     * A client for one core under the leader URL from the shared test properties. Callers close it
     * with use after each call.
     */
    private fun solr(core: String) = HttpJdkSolrClient.Builder("${TestServers.properties["just.search.leader.url"]}/$core")
        .withBasicAuthCredentials("solr", "SolrRocks").useHttp1_1(true).build()

    /**
     * Each triple is part name, content type and value. The boundary is random, so none of these
     * test values contains it. The parts end with CRLF and the closing boundary line, as
     * multipart/form-data requires, and the matching Content-Type header is returned with the
     * body.
     */
    private fun multipart(vararg parts: Triple<String, String, String>): Pair<String, String> {
        val boundary = "b" + UUID.randomUUID()
        val body = parts.joinToString("") { (name, type, value) ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\nContent-Type: $type\r\n\r\n$value\r\n"
        } + "--$boundary--\r\n"
        return body to "multipart/form-data; boundary=$boundary"
    }

    /** Creates a group chat of [owner] with the [members] (profiles or canonical ids) as writers; returns its id. */
    private fun groupChat(owner: Long, title: String, vararg members: Any): String {
        val chatId = "CHAT,${UUID.randomUUID()}"
        // Long members get the PROFILE prefix and any other value goes in unchanged, so a group is
        // passed as its full id. The owner is always added last as MANAGER; for example, owner 5
        // and member 6 give "PROFILE,6":"WRITER","PROFILE,5":"MANAGER".
        val participants = (members.map { "\"${if (it is Long) "PROFILE,$it" else it}\":\"WRITER\"" } +
            "\"PROFILE,$owner\":\"MANAGER\"").joinToString(",")
        val (body, type) = multipart(Triple("chat", "application/json",
            """{"title":"$title","type":"MULTI_USER_CHAT","participants":{$participants}}"""))
        // The client chooses the chat id and sends it in the path.
        val response = call("POST", "/api/chats/$chatId", signIn(owner), body, type)
        assertEquals(200, response.statusCode(), response.body())
        return chatId
    }

    private fun message(author: Long, chatId: String, text: String): String {
        val id = "CHAT_MESSAGE,${UUID.randomUUID()}"
        // The client also chooses the message id; it is sent as the first part next to the text.
        val (body, type) = multipart(Triple("id", "text/plain", id), Triple("message", "text/plain", text))
        val response = call("POST", "/api/chats/$chatId/messages", signIn(author), body, type)
        assertEquals(200, response.statusCode(), response.body())
        return id
    }

    /**
     * extra is appended unencoded, so it must start with & and already be encoded. A non-200
     * answer fails the test even inside awaitUntil instead of being retried.
     */
    private fun suggest(profile: Long, query: String, extra: String = ""): String =
        call("GET", "/api/search/suggest?query=${URLEncoder.encode(query, Charsets.UTF_8)}$extra", signIn(profile))
            .also { assertEquals(200, it.statusCode(), it.body()) }.body()

    private fun searchMessages(profile: Long, query: String, extra: String = ""): String =
        call("GET", "/api/search/messages?query=${URLEncoder.encode(query, Charsets.UTF_8)}$extra", signIn(profile))
            .also { assertEquals(200, it.statusCode(), it.body()) }.body()

    /** A person as the people service puts it into the common core, visible to [visibleFor]. */
    private fun indexPerson(profile: Long, name: String, tenantId: UUID, visibleFor: Long) {
        solr("common").use {
            it.add(SolrInputDocument().apply {
                setField("id", "PROFILE,$profile")
                setField("type", "PERSON")
                setField("name", name)
                setField("name_sort", name)
                setField("tenant_id", "TENANT,$tenantId")
                setField("modify_date", Date())
                // Visibility is listed as the bare profile number without a prefix.
                setField("visible_for_persons", listOf(visibleFor.toString()))
            })
            // The commit makes the document searchable before the test goes on.
            it.commit()
        }
    }

    @Test
    fun `a new group chat and its message reach both cores and are found`() {
        val (owner, member) = base + 1 to base + 2
        person(owner); person(member)
        // Polls the owner's chat list until it answers 200 before anything is created under that
        // profile.
        awaitUntil { call("GET", "/api/chats/", signIn(owner)).statusCode() == 200 }
        val chatId = groupChat(owner, "Apollo planning", member)
        val messageId = message(owner, chatId, "order the rocket fuel")

        // "apol" is a lowercase prefix of the title, while message search is given a whole word of
        // the text.
        awaitUntil { suggest(member, "apol").contains(chatId) }
        awaitUntil { searchMessages(member, "rocket").contains(messageId) }
    }

    @Test
    fun `suggest shows only chats and people the caller may see, onlyPersonResults only people`() {
        val (caller, friend, stranger) = Triple(base + 1, base + 2, base + 3)
        person(caller); person(friend, "Zephyr Friend"); person(stranger)
        awaitUntil { call("GET", "/api/chats/", signIn(caller)).statusCode() == 200 }
        val ownChat = groupChat(caller, "Zephyr Alpha team", friend)
        val otherChat = groupChat(stranger, "Zephyr secrets", friend)
        indexPerson(friend, "Zephyr Friend", tenant, caller)
        // This person is visible to the caller but belongs to a fresh random tenant, so its
        // absence below shows that results are limited to the caller's tenant.
        indexPerson(base + 4, "Zephyr Elsewhere", UUID.randomUUID(), caller)

        // Waiting until both hits appear makes the absence checks below meaningful.
        awaitUntil { suggest(caller, "zeph").let { it.contains(ownChat) && it.contains("PROFILE,$friend") } }
        awaitUntil { suggest(stranger, "zeph").contains(otherChat) }
        val all = suggest(caller, "zeph")
        // The caller is not a participant of the stranger's chat.
        assertFalse(all.contains(otherChat), all)
        assertFalse(all.contains("Elsewhere"), all)

        // the person is indexed after the chat
        val byName = suggest(caller, "zeph", "&sortType=ALPHABETICAL")
        // The range check also fails when the chat is missing (index -1). By name, "Zephyr Alpha
        // team" sorts before "Zephyr Friend". By activity, the later-indexed person comes first.
        assertTrue(byName.indexOf(ownChat) in 0 until byName.indexOf("PROFILE,$friend"), byName)
        val byActivity = suggest(caller, "zeph", "&sortType=ACTIVITY")
        assertTrue(byActivity.indexOf("PROFILE,$friend") in 0 until byActivity.indexOf(ownChat), byActivity)

        val people = suggest(caller, "zeph", "&onlyPersonResults=true")
        assertTrue(people.contains("PROFILE,$friend"), people)
        assertFalse(people.contains(ownChat), people)
    }

    @Test
    fun `a one-on-one chat is suggested through its partner, never as a chat`() {
        val (caller, partner) = base + 1 to base + 2
        person(caller); person(partner, "Quentin Partner")
        awaitUntil { call("GET", "/api/chats/", signIn(caller)).statusCode() == 200 }
        // The one-on-one chat is fetched by the partner's id, and its id is read from the JSON
        // answer.
        val chat = call("GET", "/api/chats/oneOnOne/PROFILE,$partner", signIn(caller))
        assertEquals(200, chat.statusCode(), chat.body())
        val chatId = JsonMapper().readTree(chat.body())["id"].asString()
        message(caller, chatId, "hello")
        indexPerson(partner, "Quentin Partner", tenant, caller)
        // Waits until the common core holds the chat's document, so the single result below shows
        // it was merged into the person result, not merely not indexed yet.
        awaitUntil { solr("common").use { it.getById(chatId) != null } }

        val results = JsonMapper().readTree(suggest(caller, "quent"))["content"]
        assertEquals(1, results.size(), results.toString())
        assertEquals("PERSON", results[0]["type"].asString())
        assertEquals(chatId, results[0]["chatId"].asString())
    }

    @Test
    fun `members of a user group in a chat find its chat and messages`() {
        val (owner, member, outsider) = Triple(base + 1, base + 2, base + 3)
        person(owner); person(member); person(outsider)
        val group = UUID.randomUUID()
        val people = "http://localhost:${TestServers.people.port()}/internal/userGroups/$group"
        // Creates the user group in the test tenant through the people stub's internal API, then
        // adds only the member.
        assertTrue(send("PUT", people, body = """{"tenantId":"$tenant","name":"Crew","isAllTenantUsersGroup":false}""").statusCode() in 200..299)
        assertTrue(send("PUT", "$people/members/$member").statusCode() in 200..299)
        awaitUntil { call("GET", "/api/chats/", signIn(owner)).statusCode() == 200 }
        // The group's canonical id is passed as a string, so groupChat does not add a prefix.
        val chatId = groupChat(owner, "Crew room", "USER_GROUP,$group")
        val messageId = message(owner, chatId, "albatross ahead")

        awaitUntil { suggest(member, "crew").contains(chatId) && searchMessages(member, "albatross").contains(messageId) }
        assertFalse(suggest(outsider, "crew").contains(chatId))
        assertFalse(searchMessages(outsider, "albatross").contains(messageId))
    }

    @Test
    fun `message search finds messages of the caller's chats only, within one chat when asked`() {
        val (caller, other) = base + 1 to base + 2
        person(caller); person(other)
        awaitUntil { call("GET", "/api/chats/", signIn(caller)).statusCode() == 200 }
        val first = groupChat(caller, "First", other)
        val second = groupChat(caller, "Second", other)
        // The caller has no part in this chat; base + 3 is never created as a person.
        val foreign = groupChat(other, "Foreign", base + 3)
        val inFirst = message(caller, first, "quokka sighting")
        val inSecond = message(other, second, "quokka photos")
        val inForeign = message(other, foreign, "quokka secrets")

        // The other profile is in all three chats, so once it finds every message they are all
        // indexed before the caller's results are judged.
        awaitUntil { searchMessages(other, "quokka").let { it.contains(inFirst) && it.contains(inSecond) && it.contains(inForeign) } }
        val found = searchMessages(caller, "quokka")
        assertTrue(found.contains(inFirst) && found.contains(inSecond), found)
        assertFalse(found.contains(inForeign), found)

        // The chat id holds a comma, so it is URL-encoded.
        val inOneChat = searchMessages(caller, "quokka", "&chatId=${URLEncoder.encode(second, Charsets.UTF_8)}")
        assertTrue(inOneChat.contains(inSecond), inOneChat)
        assertFalse(inOneChat.contains(inFirst), inOneChat)
    }

    @Test
    fun `renaming and leaving a chat and deleting a message reach the cores`() {
        val (owner, member) = base + 1 to base + 2
        person(owner); person(member)
        awaitUntil { call("GET", "/api/chats/", signIn(owner)).statusCode() == 200 }
        val chatId = groupChat(owner, "Walrus club", member)
        val kept = message(owner, chatId, "walrus tusks")
        val deleted = message(owner, chatId, "walrus whiskers")
        awaitUntil { searchMessages(member, "walrus").let { it.contains(kept) && it.contains(deleted) } }

        assertEquals(200, call("PUT", "/api/chats/$chatId?title=Narwhal%20club", signIn(owner)).statusCode())
        awaitUntil { suggest(owner, "narwhal").contains(chatId) && !suggest(owner, "walrus").contains(chatId) }

        assertEquals(200, call("DELETE", "/api/chats/$chatId/messages/$deleted", signIn(owner)).statusCode())
        awaitUntil { !searchMessages(owner, "walrus").contains(deleted) }
        assertTrue(searchMessages(owner, "walrus").contains(kept))

        assertEquals(200, call("DELETE", "/api/chats/$chatId/leave", signIn(member)).statusCode())
        // After leaving, the member loses both the chat suggestion and the message hits, while the
        // owner keeps the chat.
        awaitUntil { !suggest(member, "narwhal").contains(chatId) && !searchMessages(member, "walrus").contains(kept) }
        assertTrue(suggest(owner, "narwhal").contains(chatId))
    }

    @Test
    fun `a chat id record that the other producer sends to the shared common core topic is indexed`() {
        val (owner, member) = base + 1 to base + 2
        person(owner); person(member)
        awaitUntil { call("GET", "/api/chats/", signIn(owner)).statusCode() == 200 }
        val chatId = groupChat(owner, "Otter club", member)
        awaitUntil { suggest(owner, "otter").contains(chatId) }
        // the shared group has taken every record of the topic, so nothing indexes the chat again
        val partition = TopicPartition(UpdateCommonSearchIndexProducer.TOPIC, 0)
        // Waits until the consumer group's committed offset on partition 0 equals the topic's end
        // offset. Until the group has committed, the lookup gives null, which never equals the end
        // offset, so the wait goes on. After it returns, no pending record can re-index the chat
        // after the delete below.
        AdminClient.create(mapOf<String, Any>("bootstrap.servers" to TestServers.kafka.bootstrapServers())).use { admin ->
            awaitUntil { admin.listOffsets(mapOf(partition to OffsetSpec.latest())).partitionResult(partition).get().offset() ==
                admin.listConsumerGroupOffsets("just.chat-service.search.common.updateIndexConsumer")
                    .partitionsToOffsetAndMetadata().get()[partition]?.offset() }
        }
        solr("common").use { it.deleteById(chatId); it.commit() }
        assertFalse(suggest(owner, "otter").contains(chatId))

        // A record at offset 0 with the chat id as both key and value.
        val record = ConsumerRecord(partition.topic(), 0, 0L, chatId, chatId)
        // The consumer is called directly with a context whose afterCommit does nothing.
        updateCommonSearchIndexConsumer.process(ConsumerRecords(mapOf(partition to listOf(record)), mapOf()),
            object : KafkaConsumerContext { override fun afterCommit(afterCommit: Runnable) {} })
        awaitUntil { suggest(owner, "otter").contains(chatId) }
    }

    @Test
    fun `queries holding Solr syntax are searched as plain text`() {
        val (owner, member) = base + 1 to base + 2
        person(owner); person(member)
        awaitUntil { call("GET", "/api/chats/", signIn(owner)).statusCode() == 200 }
        val chatId = groupChat(owner, "Ops: (night) shift", member)
        val messageId = message(owner, chatId, "restart db-01 now! [urgent]")

        // The colon and the parenthesis must be matched as text, not parsed as field or group
        // syntax.
        awaitUntil { suggest(owner, "ops: (night").contains(chatId) }
        awaitUntil { searchMessages(owner, "db-01 now! [urgent]").contains(messageId) }
        // A leading minus would be a negation in Solr syntax; here it must still find the text
        // that follows it.
        assertTrue(searchMessages(owner, "-restart").contains(messageId))
        assertTrue(suggest(owner, "-ops").contains(chatId))
    }

    @Test
    fun `reindexChatCore rebuilds a lost chat core`() {
        val (owner, member) = base + 1 to base + 2
        person(owner); person(member)
        awaitUntil { call("GET", "/api/chats/", signIn(owner)).statusCode() == 200 }
        val chatId = groupChat(owner, "Reindexed", member)
        val messageId = message(owner, chatId, "platypus report")
        awaitUntil { searchMessages(owner, "platypus").contains(messageId) }
        // Removes every document of the chat from the chat core, so message search loses the
        // message.
        solr("chat").use { it.deleteByQuery("chat_id:\"$chatId\""); it.commit() }
        assertFalse(searchMessages(owner, "platypus").contains(messageId))

        // The reindex endpoint is called without a sign-in.
        assertEquals(200, call("POST", "/internal/search/reindexChatCore").statusCode())
        awaitUntil { searchMessages(owner, "platypus").contains(messageId) }
    }

    @Test
    fun `health shows Solr up, and the Solr check is down when Solr cannot be reached`() {
        val health = call("GET", "/actuator/health", signIn(base + 1)).body()
        assertEquals("UP", JsonMapper().readTree(health)["components"]["solr"]["status"].asString(), health)

        // No server listens on this port, so any request through this client fails.
        val deadPort = ServerSocket(0).use { it.localPort }
        val dead = HttpJdkSolrClient.Builder("http://localhost:$deadPort/solr/chat").build()
        // The indicator is built directly with one named client, and its details are keyed by that
        // name.
        val down = SolrHealthIndicator(mapOf("chatCoreLeaderSolrClient" to dead)).health()
        assertEquals(Status.DOWN, down.status)
        assertEquals("DOWN", (down.details["chatCoreLeaderSolrClient"] as Map<*, *>)["status"])
    }
}
