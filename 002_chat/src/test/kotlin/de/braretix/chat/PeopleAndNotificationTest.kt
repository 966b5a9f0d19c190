/*
 * Runs the chat service end to end against the outside servers of TestServers and checks how it
 * reacts to people data. Profiles and user groups are created, renamed and deleted through the
 * people server's internal HTTP API, and the tests then watch the chat API until the chat service
 * shows the change. Helpers build multipart chat bodies by hand with the boundary "b", create a
 * group chat whose first participant is its manager, and read its participant list. Other tests
 * write straight to Kafka topics, read the notification server's record of what it received,
 * consume just.items, and poll the actuator health endpoint. Changes that reach the chat service
 * later are checked through awaitUntil.
 */
package de.braretix.chat

import java.time.Duration
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * People and user groups that the people stand-in publishes, notifications and items that the
 * chat service publishes, and the user-group checksum health check.
 */
class PeopleAndNotificationTest : ChatServiceTest() {

    /**
     * Base URL of the people server's internal API. PUT and DELETE requests here change people and
     * groups, and the tests below wait for the chat service to reflect them.
     */
    private val people = "http://localhost:${TestServers.people.port()}/internal"

    /** Profile ids of this test alone: the chat service keeps profiles across tenants. */
    private fun newProfile(name: String): Long =
        ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L).also { person(it, name) }

    /**
     * Creates a group with a random USER_GROUP id in this test's tenant and then adds each member.
     * The server must answer 200 for the group and 204 for each member, and any other status fails
     * the test at once. With no members, only the group is created.
     */
    private fun newGroup(name: String, vararg members: Long): String {
        val group = "USER_GROUP,${UUID.randomUUID()}"
        assertEquals(200, send("PUT", "$people/userGroups/$group", body = """{"tenantId":"$tenant","name":"$name"}""").statusCode())
        members.forEach { assertEquals(204, send("PUT", "$people/userGroups/$group/members/$it").statusCode()) }
        return group
    }

    /**
     * Builds a multipart/form-data body by hand: each part opens with "--b" and is typed as JSON,
     * and the body ends with "--b--". Callers must send the matching "boundary=b" content type.
     * With no parts, the body holds only the closing boundary.
     */
    private fun multipart(vararg parts: Pair<String, String>): String =
        parts.joinToString("") { (name, value) ->
            "--b\r\nContent-Disposition: form-data; name=\"$name\"\r\nContent-Type: application/json\r\n\r\n$value\r\n"
        } + "--b--\r\n"

    /** Creates a group chat through the API: the first participant manages it, the others write. */
    private fun createChat(token: String, title: String, manager: String, vararg writers: String): String {
        val chatId = "CHAT,${UUID.randomUUID()}"
        // Participants become a JSON object from canonical id to role. For example, manager
        // PROFILE,1 and writer PROFILE,2 give "PROFILE,1":"MANAGER","PROFILE,2":"WRITER".
        val participants = (listOf("\"$manager\":\"MANAGER\"") + writers.map { "\"$it\":\"WRITER\"" }).joinToString(",")
        val chat = """{"title":"$title","type":"MULTI_USER_CHAT","participants":{$participants}}"""
        // The client picks the chat id and puts it in the path; the chat JSON travels as the part
        // named "chat".
        val response = call("POST", "/api/chats/$chatId", token, multipart("chat" to chat), "multipart/form-data; boundary=b")
        // The response body is passed as the message, so a failed creation shows the service's own
        // error.
        assertEquals(200, response.statusCode(), response.body())
        return chatId
    }

    /** A chat's participants; a user group that has not arrived yet fails the call. */
    private fun participants(chatId: String, token: String): String = call("GET", "/api/chats/$chatId/participants", token).body()

    /**
     * A profile rename must show up both in the participant list and on the author's earlier
     * message. Deleting the person then marks that message DELETED and drops the author from the
     * participants.
     */
    @Test
    fun `profiles from just_persons are stored and shown, changed and deleted`() {
        val owner = newProfile("Ann Owner")
        val author = newProfile("Bob Before")
        val token = signIn(owner)
        val chatId = createChat(token, "people", "PROFILE,$owner", "PROFILE,$author")
        // Waits until the chat service names the second profile, which is taken as the sign that
        // its profile record has arrived before it posts.
        awaitUntil { participants(chatId, token).contains("Bob Before") }
        // The message text travels in the query string, so the multipart body is empty. The author
        // posts with its own token.
        val message = call("POST", "/api/chats/$chatId/messages?id=CHAT_MESSAGE,${UUID.randomUUID()}&message=hi",
            signIn(author), multipart(), "multipart/form-data; boundary=b")
        assertEquals(200, message.statusCode(), message.body())
        // Re-reads the messages on every call, so each poll of awaitUntil sees fresh data.
        val messages = { call("GET", "/api/chats/$chatId/messages", token).body() }

        // Publishes the author again under a new name.
        person(author, "Bob After")
        awaitUntil { participants(chatId, token).contains("Bob After") && messages().contains("Bob After") }

        // Deleting the person on the people server must end in the author's message reporting
        // status DELETED. Afterwards the listing keeps the owner but no longer names the author.
        assertEquals(200, send("DELETE", "$people/people/$author").statusCode())
        awaitUntil { messages().contains(""""status":"DELETED"""") }
        assertTrue(participants(chatId, token).let { it.contains("Ann Owner") && !it.contains("Bob After") })
    }

    @Test
    fun `user groups and their members from the people topics are stored, added and removed`() {
        val owner = newProfile("Olga Owner")
        val member = newProfile("Mia Member")
        val group = newGroup("Team Blue", member)
        val ownerToken = signIn(owner)
        val memberToken = signIn(member)
        // The group itself is the chat's writer participant, so the member gets access only
        // through it.
        val chatId = createChat(ownerToken, "groups", "PROFILE,$owner", group)
        awaitUntil { participants(chatId, ownerToken).contains("Team Blue") }
        // The member's access to the chat is the evidence that the membership arrived, so 200 is
        // awaited rather than asserted once.
        awaitUntil { call("GET", "/api/chats/$chatId", memberToken).statusCode() == 200 }

        // Removing the membership must, once the chat service learns of it, turn the member's
        // access into 403.
        assertEquals(204, send("DELETE", "$people/userGroups/$group/members/$member").statusCode())
        awaitUntil { call("GET", "/api/chats/$chatId", memberToken).statusCode() == 403 }
    }

    @Test
    fun `a renamed user group is shown with its new name, a deleted one leaves its chats`() {
        val owner = newProfile("Gina Group")
        val member = newProfile("Max Member")
        val group = newGroup("Old Name", member)
        val ownerToken = signIn(owner)
        val chatId = createChat(ownerToken, "rename", "PROFILE,$owner", group)
        awaitUntil { call("GET", "/api/chats/$chatId", signIn(member)).statusCode() == 200 }

        // A PUT on an existing group id renames the group.
        assertEquals(200, send("PUT", "$people/userGroups/$group", body = """{"tenantId":"$tenant","name":"New Name"}""").statusCode())
        awaitUntil { participants(chatId, ownerToken).contains("New Name") }

        // Deleting the group removes it from the chat: the listing still names the owner but no
        // longer the group id, and the former member is then refused with 403.
        assertEquals(204, send("DELETE", "$people/userGroups/$group").statusCode())
        awaitUntil { participants(chatId, ownerToken).let { it.contains("Gina Group") && !it.contains(group) } }
        assertEquals(403, call("GET", "/api/chats/$chatId", signIn(member)).statusCode())
    }

    @Test
    fun `unreadable records on the people topics are skipped, later ones still arrive`() {
        // Writes straight to the people topics without going through the people server: a person
        // record whose value is not JSON, and a user group record holding only an id. Calling
        // get() on each send waits for Kafka to acknowledge it.
        KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to TestServers.kafka.bootstrapServers()),
            StringSerializer(), StringSerializer()).use { producer ->
            producer.send(ProducerRecord("just.persons", "PROFILE,1", "{not json")).get()
            producer.send(ProducerRecord("just.people.userGroup", "USER_GROUP,${UUID.randomUUID()}", """{"id":"PROFILE,1"}""")).get()
        }
        // The group created after the bad records must still reach the chat service, showing that
        // consumption went on past them.
        val owner = newProfile("Uma Unread")
        val group = newGroup("Read Later")
        val token = signIn(owner)
        val chatId = createChat(token, "unreadable", "PROFILE,$owner", group)

        awaitUntil { participants(chatId, token).contains("Read Later") }
    }

    @Test
    fun `marking a chat for deletion dispatches CONVERSATION_DELETED to the notification service`() {
        val owner = newProfile("Dora Deleter")
        val other = newProfile("Rita Receiver")
        val token = signIn(owner)
        val chatId = createChat(token, "to delete", "PROFILE,$owner", "PROFILE,$other")

        assertEquals(200, call("DELETE", "/api/chats/$chatId", token).statusCode())
        // Queries the notification server's internal list, filtered by type in the query string;
        // the receiver is appended per check.
        val notifications = "http://localhost:${TestServers.notification.port()}/internal/notifications?type=CONVERSATION_DELETED"
        // Waits until the other participant has a CONVERSATION_DELETED notification that carries
        // the chat's title.
        awaitUntil { send("GET", "$notifications&receiver=PROFILE,$other").body().contains("to delete") }
        // the one who deleted it is left out
        assertEquals("[]", send("GET", "$notifications&receiver=PROFILE,$owner").body())
    }

    @Test
    fun `creating a chat sends its item to just_items`() {
        val owner = newProfile("Ivo Items")
        val chatId = createChat(signIn(owner), "items", "PROFILE,$owner")

        // A fresh random group id starting at the earliest offset reads the whole topic, including
        // records sent before this consumer subscribed.
        KafkaConsumer(mapOf<String, Any>(
            ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to TestServers.kafka.bootstrapServers(),
            ConsumerConfig.GROUP_ID_CONFIG to "test-${UUID.randomUUID()}",
            ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest"), StringDeserializer(), StringDeserializer()).use { consumer ->
            consumer.subscribe(listOf("just.items"))
            // Keeps the latest value for each key, because later records of the same key overwrite
            // earlier ones.
            val values = mutableMapOf<String, String?>()
            // The chat's asset shares the chat's UUID under another type; for example, CHAT,<uuid>
            // becomes CHAT_ASSET,<uuid>.
            val assetId = chatId.replace("CHAT,", "CHAT_ASSET,")
            // Each poll waits up to 500 ms. Polling stops once the asset's key has been seen, and
            // the chat's own record is then checked as well.
            awaitUntil { consumer.poll(Duration.ofMillis(500)).forEach { values[it.key()] = it.value() }; assetId in values }
            // The chat's item value carries only its tenant, in the canonical TENANT,<id> form,
            // and the asset's value must be identical.
            assertEquals("""{"tenantId":"TENANT,$tenant"}""", values[chatId])
            assertEquals(values[chatId], values[assetId])
        }
    }

    @Test
    fun `the checksum health check compares the chat service's memberships with the people service's`() {
        // A group with one member gives the checksum at least one membership to cover.
        newGroup("Checksum", newProfile("Carl Checksum"))
        val token = signIn(newProfile("Hugo Health"))

        // A check that matched is kept for an hour, so an earlier test's check may name an earlier
        // checksum, or none (null) when there were no memberships yet.
        val synchronized = Regex(""""Synchronized":"Checksum (null|[0-9a-f]{32}) matches the checksum in people"""")
        // The check may not have run yet, so the health body is polled until it reports a match.
        awaitUntil { synchronized.containsMatchIn(call("GET", "/actuator/health", token).body()) }
    }
}
