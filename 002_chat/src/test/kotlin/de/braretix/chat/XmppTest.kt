/*
 * Tests the chat service's XMPP side by logging profiles in to ejabberd as Smack clients and
 * watching what reaches them. Credentials come from /api/xmpp/login. connect opens a STARTTLS
 * connection that trusts the service's "just" SSL bundle and records every incoming message stanza
 * as XML text in the client's inbox. Group chats and messages are made over the REST API with
 * hand-built multipart bodies, and the tests then poll the client's pubsub subscriptions or inbox
 * until the expected change appears. Each client made by connect is kept in clients and
 * disconnected after every test; one test also deletes a node through ejabberd's REST API.
 */
package de.braretix.chat

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ThreadLocalRandom
import javax.net.ssl.X509TrustManager
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.util.PacketParserUtils
import org.jivesoftware.smack.xml.XmlPullParser
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jivesoftware.smackx.pubsub.PubSubManager
import org.jivesoftware.smackx.pubsub.Subscription
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.jxmpp.jid.impl.JidCreate
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.ssl.SslBundles
import tools.jackson.databind.json.JsonMapper

/**
 * Live updates through ejabberd, seen as an XMPP client (Smack) of a profile sees them: login with
 * the token of /api/xmpp/login, the pubsub node of a group chat ("CHAT,<uuid>" on
 * pubsub.<domain>) and its subscriptions, and the messages that arrive.
 */
class XmppTest : ChatServiceTest() {

    /**
     * Supplies the "just" bundle, whose trust manager and SSL context are used both by the XMPP
     * connection and by the REST calls to ejabberd.
     */
    @Autowired
    private lateinit var sslBundles: SslBundles

    /**
     * Read from the service's environment on first use rather than when the instance is built.
     */
    private val domain by lazy { environment.getRequiredProperty("just.chat.domain") }
    /**
     * Each connection opened by connect, so that disconnect can close all of them after the test.
     */
    private val clients = mutableListOf<Client>()

    /** A logged-in XMPP connection and the messages it received. */
    private class Client(val connection: XMPPTCPConnection) {
        // Filled on Smack's listener threads and read by the test thread, hence a concurrent
        // queue.
        val inbox = ConcurrentLinkedQueue<String>()
    }

    /** A pubsub event kept as it came. */
    private class RawEvent(val xml: String) : ExtensionElement {
        /**
         * toXML returns the event's text as it arrived, so inbox checks can match raw attributes
         * such as node and from.
         */
        override fun getNamespace() = EVENT
        override fun getElementName() = "event"
        override fun toXML(environment: XmlEnvironment?) = xml
    }

    init {
        // Smack 4.4 fails on the event by which ejabberd tells a subscriber of its new
        // subscription (XEP-0060 8.8.4), so events are kept unparsed
        ProviderManager.addExtensionProvider("event", EVENT, object : ExtensionElementProvider<RawEvent>() {
            // parseElement consumes the whole event element and its text is kept. ProviderManager
            // is global, so the registration also holds for later test instances.
            override fun parse(parser: XmlPullParser, initialDepth: Int, environment: XmlEnvironment?) =
                RawEvent(PacketParserUtils.parseElement(parser).toString())
        })
    }

    /**
     * Closes every connection of this test, including one whose login failed, since connect
     * records a client before logging in.
     */
    @AfterEach
    fun disconnect() = clients.forEach { it.connection.disconnect() }

    /** Profile ids of this test alone: a profile's XMPP account (<id>@<domain>) is shared by all tenants. */
    private fun newProfile(): Long = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L).also { profile ->
        person(profile)
        // Waits until the chat service answers for the new profile, taken as the sign that its
        // profile record has arrived.
        awaitUntil { call("GET", "/api/chats/", signIn(profile)).statusCode() == 200 }
    }

    private fun xmppLogin(profile: Long): Map<String, String> {
        val response = call("GET", "/api/xmpp/login", signIn(profile))
        assertEquals(200, response.statusCode(), response.body())
        // Reads the response as a JSON object and turns keys and values into strings; the tests
        // read username, domain and password from it.
        return JsonMapper().readValue(response.body(), Map::class.java).mapKeys { "${it.key}" }.mapValues { "${it.value}" }
    }

    /** Logs in to ejabberd on 5222 (STARTTLS, trusting the service's SSL bundle "just"). */
    private fun connect(username: String, password: String): Client {
        // The domain comes from just.chat.domain and the host from server.xmpp.host. The port is
        // 5222, TLS is required, and only the bundle's first trust manager is used.
        val config = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(domain).setHost(environment.getRequiredProperty("server.xmpp.host")).setPort(5222)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .setCustomX509TrustManager(sslBundles.getBundle("just").managers.trustManagers[0] as X509TrustManager)
            .setUsernameAndPassword(username, password)
            .build()
        val client = Client(XMPPTCPConnection(config))
        // Registered before connecting, so a client whose login throws is still disconnected after
        // the test.
        clients += client
        // The listener is attached before login, so messages arriving right after login are not
        // missed; only message stanzas are recorded.
        client.connection.addAsyncStanzaListener({ client.inbox += it.toXML().toString() }, StanzaTypeFilter.MESSAGE)
        client.connection.connect().login()
        return client
    }

    /**
     * Logs in with the credentials the service issues for the profile.
     */
    private fun online(profile: Long): Client = xmppLogin(profile).let { connect(it.getValue("username"), it.getValue("password")) }

    /**
     * The pubsub service is addressed as pubsub.<domain>.
     */
    private fun Client.pubSub() = PubSubManager.getInstanceFor(connection, JidCreate.bareFrom("pubsub.$domain"))
    /** Asks the node's disco#info: the service's disco#items lists no more than 100 nodes. */
    private fun Client.hasNode(node: String): Boolean = try {
        ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(JidCreate.bareFrom("pubsub.$domain"), node)
        true
    } catch (e: XMPPException.XMPPErrorException) {
        if (e.stanzaError.condition != StanzaError.Condition.item_not_found) throw e
        false
    }
    /**
     * Only subscriptions in the subscribed state count, collected as a set of node names.
     */
    private fun Client.subscribedNodes(): Set<String> =
        pubSub().subscriptions.filter { it.state == Subscription.State.subscribed }.mapTo(HashSet()) { it.node }

    /**
     * Only the part named "chat" is typed JSON; the others, such as id and message, go as plain
     * text.
     */
    private fun multipart(vararg parts: Pair<String, String>): String = parts.joinToString("") { (name, value) ->
        "--b\r\nContent-Disposition: form-data; name=\"$name\"\r\nContent-Type: ${if (name == "chat") "application/json" else "text/plain"}\r\n\r\n$value\r\n"
    } + "--b--\r\n"

    /** Creates a group chat of [owner] with the [members] (canonical ids) as writers; returns its canonical id. */
    private fun groupChat(owner: Long, vararg members: String): String {
        val chatId = "CHAT,${UUID.randomUUID()}"
        // The owner is appended after the writers as MANAGER, so with no members the chat has only
        // its owner.
        val participants = (members.map { "\"$it\":\"WRITER\"" } + "\"PROFILE,$owner\":\"MANAGER\"").joinToString(",")
        val body = multipart("chat" to """{"title":"Team","type":"MULTI_USER_CHAT","participants":{$participants}}""")
        val response = call("POST", "/api/chats/$chatId", signIn(owner), body, "multipart/form-data; boundary=b")
        assertEquals(200, response.statusCode(), response.body())
        return chatId
    }

    private fun message(author: Long, chatId: String, text: String) {
        // The message id and text travel as form parts, not in the query string.
        val body = multipart("id" to "CHAT_MESSAGE,${UUID.randomUUID()}", "message" to text)
        val response = call("POST", "/api/chats/$chatId/messages", signIn(author), body, "multipart/form-data; boundary=b")
        assertEquals(200, response.statusCode(), response.body())
    }

    @Test
    fun `the login token of a profile logs an XMPP client in as that profile`() {
        val profile = newProfile()
        val login = xmppLogin(profile)
        // Apart from the password, the login must hold exactly the profile id as username and the
        // chat domain.
        assertEquals(mapOf("username" to "$profile", "domain" to domain), login - "password")

        val client = connect(login.getValue("username"), login.getValue("password"))
        // The connection's bare JID shows that ejabberd accepted the password as this very
        // profile.
        assertEquals("$profile@$domain", client.connection.user.asEntityBareJidString())
        // The password is a signed JWT. parse reads it without checking the signature, which is
        // enough to inspect the jid claim and expiry.
        val claims = SignedJWT.parse(login.getValue("password")).jwtClaimsSet
        assertEquals("$profile@$domain", claims.getStringClaim("jid"))
        // The expiry must come before now plus 121 seconds, so a token lives at most about two
        // minutes.
        assertTrue(claims.expirationTime.toInstant().isBefore(Instant.now().plusSeconds(121)), "${claims.expirationTime}")
    }

    @Test
    fun `a forged token, or one profile's token used for another, is refused`() {
        val profile = newProfile()
        val other = newProfile()
        // Carries the right jid claim and a future expiry, but is signed with an HMAC key the test
        // makes up itself.
        val forged = SignedJWT(JWSHeader(JWSAlgorithm.HS256), JWTClaimsSet.Builder().claim("jid", "$profile@$domain")
            .expirationTime(Date.from(Instant.now().plusSeconds(60))).build())
            .apply { sign(MACSigner(ByteArray(32) { 7 })) }.serialize()

        // Both the forged token and a real token presented under another profile's username must
        // be refused during SASL authentication.
        assertThrows(SASLErrorException::class.java) { connect("$profile", forged) }
        assertThrows(SASLErrorException::class.java) { connect("$other", xmppLogin(profile).getValue("password")) }
    }

    @Test
    fun `creating a group chat creates its node and subscribes its participants`() {
        val owner = newProfile()
        val member = newProfile()
        // The member connects before the chat exists, so the subscription has to be added while it
        // is online.
        val client = online(member)
        val chatId = groupChat(owner, "PROFILE,$member")

        // Subscriptions follow the REST call later, hence the wait; disco#info then confirms that
        // the node exists.
        awaitUntil { chatId in client.subscribedNodes() }
        assertTrue(client.hasNode(chatId))
    }

    @Test
    fun `a new message is published to a group chat's node and sent to the partner of a one-on-one chat`() {
        val owner = newProfile()
        val member = newProfile()
        val client = online(member)
        val chatId = groupChat(owner, "PROFILE,$member")
        // The subscription is awaited first, so the published item has a subscriber to reach.
        awaitUntil { chatId in client.subscribedNodes() }

        message(owner, chatId, "to the group")
        // The group message must arrive as a pubsub event from the pubsub service, naming the
        // chat's node.
        awaitUntil { client.inbox.any { "from='pubsub.$domain'" in it && "node='$chatId'" in it && "to the group" in it } }

        // Fetches the one-on-one chat with the member and reads its id from the JSON. A message
        // there reaches the partner directly and is recognised by its Message subject, not by a
        // node.
        val oneOnOne = call("GET", "/api/chats/oneOnOne/PROFILE,$member", signIn(owner))
        assertEquals(200, oneOnOne.statusCode(), oneOnOne.body())
        message(owner, JsonMapper().readTree(oneOnOne.body()).get("id").asString(), "just for you")
        awaitUntil { client.inbox.any { "<subject>Message</subject>" in it && "just for you" in it } }
    }

    @Test
    fun `a participant added is subscribed to the chat's node, one removed is unsubscribed`() {
        val owner = newProfile()
        val member = newProfile()
        val client = online(member)
        val chatId = groupChat(owner)
        // Each PUT replaces the whole participant map, so the second call, which leaves the member
        // out, removes it.
        val participants = { body: String ->
            call("PUT", "/api/chats/$chatId/participants", signIn(owner), body).also { assertEquals(200, it.statusCode(), it.body()) }
        }

        // A READER is subscribed as well.
        participants("""{"PROFILE,$owner":"MANAGER","PROFILE,$member":"READER"}""")
        awaitUntil { chatId in client.subscribedNodes() }
        participants("""{"PROFILE,$owner":"MANAGER"}""")
        awaitUntil { chatId !in client.subscribedNodes() }
    }

    @Test
    fun `a member of a participating user group gets the chat's messages through the group's node`() {
        val owner = newProfile()
        val member = newProfile()
        // The group is made directly on the people server. Its member is subscribed to the group's
        // own node before any chat names the group.
        val group = "USER_GROUP,${UUID.randomUUID()}"
        val people = "http://localhost:${TestServers.people.port()}/internal/userGroups/$group"
        assertEquals(200, send("PUT", people, body = """{"tenantId":"$tenant","name":"Team"}""").statusCode())
        assertEquals(204, send("PUT", "$people/members/$member").statusCode())
        val client = online(member)
        awaitUntil { group in client.subscribedNodes() }

        // The chat names the group as a participant, and its message must arrive on the group's
        // node.
        message(owner, groupChat(owner, group), "to the members of the group")
        awaitUntil { client.inbox.any { "node='$group'" in it && "to the members of the group" in it } }
    }

    @Test
    fun `restoring a deleted group chat keeps its participants subscribed`() {
        val owner = newProfile()
        val client = online(owner)
        // Only the owner is online; the second participant is added but never connected.
        val chatId = groupChat(owner, "PROFILE,${newProfile()}")
        awaitUntil { chatId in client.subscribedNodes() }

        // Marks the chat deleted, which is the state that restore works on.
        assertEquals(200, call("DELETE", "/api/chats/$chatId", signIn(owner)).statusCode())
        // restoring needs the right to manage the tenant
        send("PUT", "http://localhost:${TestServers.permissionPort}/internal/roleAssignments/TENANT,$tenant",
            body = """{"MANAGE":["PROFILE#$owner"]}""")
        // Restore is a GET; afterwards the owner must again be subscribed to the chat's node.
        assertEquals(200, call("GET", "/api/chats/$chatId/restore", signIn(owner)).statusCode())
        awaitUntil { chatId in client.subscribedNodes() }
    }

    @Test
    fun `resyncChatNodes recreates the nodes and subscriptions of the chats`() {
        val owner = newProfile()
        val member = newProfile()
        val client = online(member)
        val chatId = groupChat(owner, "PROFILE,$member")
        awaitUntil { chatId in client.subscribedNodes() }

        // ejabberd loses the node (as on a restart with an empty database)
        ejabberd("send_stanza", """{"from":"xmpp-system-user@$domain","to":"pubsub.$domain","stanza":
            "<iq type='set' id='x'><pubsub xmlns='http://jabber.org/protocol/pubsub#owner'><delete node='$chatId'/></pubsub></iq>"}""")
        // Waits until disco#info answers item-not-found for the chat's node.
        awaitUntil { !client.hasNode(chatId) }

        // Called on the service's internal path without a token; the member's subscription must
        // then come back on the recreated node.
        assertEquals(200, call("POST", "/internal/xmpp/resyncChatNodes").statusCode())
        awaitUntil { chatId in client.subscribedNodes() }
    }

    companion object {
        /**
         * Namespace of pubsub events, used to register the provider and returned by RawEvent.
         */
        private const val EVENT = "http://jabber.org/protocol/pubsub#event"
    }

    /** Calls ejabberd's REST API as the chat service does. */
    private fun ejabberd(command: String, json: String) {
        // A new client per call, built on the bundle's SSL context so that ejabberd's certificate
        // is trusted.
        val client = HttpClient.newBuilder().sslContext(sslBundles.getBundle("just").createSslContext()).build()
        // The command is the last path segment on the port from server.xmpp.rest-api-port. The
        // body is sent as JSON, and any status other than 200 fails the test.
        val request = HttpRequest.newBuilder(URI("https://localhost:${environment.getRequiredProperty("server.xmpp.rest-api-port")}/api/$command"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        assertEquals(200, response.statusCode(), response.body())
    }
}
