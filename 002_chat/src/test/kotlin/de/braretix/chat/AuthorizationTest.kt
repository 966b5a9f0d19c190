/*
 * Drives the running chat service over HTTP to check who may reach its API and what each caller
 * may do in a chat. Every test makes fresh profiles, grants rights by writing role assignments
 * straight to the test permission server, and then asserts status codes or JSON fragments from the
 * chat API. Permission changes made by the service reach the permission server asynchronously, so
 * tests poll with awaitUntil before asserting. The helpers share one multipart format (a single
 * JSON part named "chat") and one token builder, which encrypts a JWT with the public key the
 * service itself is configured with.
 */
package de.braretix.chat

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Sign-in, the JWT filter, the chat-app right asked from the permission stand-in, and the chat
 * permissions that come from a chat's participants.
 */
class AuthorizationTest : ChatServiceTest() {

    /**
     * Both base URLs point at the internal APIs of the test servers, which this class calls
     * directly to set up state the chat API reads.
     */
    private val permission = "http://localhost:${TestServers.permissionPort}/internal"
    private val people = "http://localhost:${TestServers.people.port()}/internal"

    /** Profile ids of this test alone, as the stand-ins know each profile in one tenant. */
    private fun newProfile(): Long = nextProfile.incrementAndGet().also { person(it) }

    /** The permission stand-in's answer for one role of a profile. */
    private fun check(profile: Long, role: String): String {
        // The permission server answers one role per request here, so only the first key/value
        // pair of the answer matters.
        val response = send("POST", "$permission/check", body = """{"profileId":$profile,"roles":["$role"]}""")
        assertEquals(200, response.statusCode(), response.body())
        // Takes the first quoted key whose value is upper-case letters and underscores: for
        // {"ITEM#MANAGE@CHAT,x":"OK"} the group is OK. A body without such a pair makes the !!
        // throw, failing the test.
        return Regex("\"[^\"]+\":\"([A-Z_]+)\"").find(response.body())!!.groupValues[1]
    }

    private fun createChat(token: String, participants: Map<String, String>): UUID {
        val chatId = UUID.randomUUID()
        // Participants become a JSON object of id to role, so mapOf("PROFILE,5" to "MANAGER")
        // gives {"PROFILE,5":"MANAGER"}; the triple braces close the template, the participants
        // object and the chat object.
        val chat = """{"title":"Team","type":"MULTI_USER_CHAT","participants":{${
            participants.entries.joinToString(",") { (id, type) -> "\"$id\":\"$type\"" }}}}"""
        val response = call("POST", "/api/chats/$chatId", token, multipart("chat", chat), MULTIPART)
        assertEquals(200, response.statusCode(), response.body())
        return chatId
    }

    private fun postMessage(token: String, chatId: UUID) =
        call("POST", "/api/chats/$chatId/messages?id=${UUID.randomUUID()}&message=hello", token)

    @Test
    fun `a signed-in user of a tenant with the chat app reaches the API, one without its USE right is refused`() {
        val user = newProfile()
        val other = newProfile()
        // Only the first profile gets the USE right of the chat app for this tenant; the second is
        // signed in the same way but lacks it.
        send("PUT", "$permission/roleAssignments/APP,chat_$tenant", body = """{"USE":["PROFILE#$user"]}""")

        assertEquals(200, call("GET", "/api/chats/", signIn(user)).statusCode())
        assertEquals(403, call("GET", "/api/chats/", signIn(other)).statusCode())
        // signed in for a tenant the profile does not belong to
        val foreign = send("POST", "http://localhost:${TestServers.signInPort}/token?profileId=PROFILE,$user&tenantId=${UUID.randomUUID()}").body()
        assertEquals(403, call("GET", "/api/chats/", foreign).statusCode())
    }

    @Test
    fun `no token, a forged, an expired or a tenantless token is refused, internal calls need none`() {
        val user = newProfile()
        // The expired token has a correct tenant claim, and the tenantless one a future expiry, so
        // each is refused for one reason only.
        val expired = token(JWTClaimsSet.Builder().subject("PROFILE,$user").claim("tenantId", "TENANT,$tenant")
            .expirationTime(Date.from(Instant.now().minusSeconds(3600))))
        val tenantless = token(JWTClaimsSet.Builder().subject("PROFILE,$user")
            .expirationTime(Date.from(Instant.now().plusSeconds(3600))))

        assertEquals(401, call("GET", "/api/chats/").statusCode())
        assertEquals(401, call("GET", "/api/chats/", "forged").statusCode())
        assertEquals(401, call("GET", "/api/chats/", expired).statusCode())
        assertEquals(401, call("GET", "/api/chats/", tenantless).statusCode())
        // The internal path must answer 200 with no token and with an invalid one, which shows the
        // token filter does not guard internal calls.
        assertEquals(200, call("GET", "/internal/just/version").statusCode())
        assertEquals(200, call("GET", "/internal/just/version", "forged").statusCode())
    }

    @Test
    fun `appPermissions answers from the permission state`() {
        val mayCreate = newProfile()
        val mayNot = newProfile()
        // USE and one-to-one creation go to the whole tenant, but many-to-many creation only to
        // the first profile, so the two callers differ in createMultiUserChat alone.
        send("PUT", "$permission/roleAssignments/APP,chat_$tenant", body = """{"USE":["TENANT#$tenant"],
            "CHAT_CREATE_ONE_TO_ONE":["TENANT#$tenant"],"CHAT_CREATE_MANY_TO_MANY":["PROFILE#$mayCreate"]}""")

        assertTrue(call("GET", "/api/chats/appPermissions", signIn(mayCreate)).body().contains("\"createMultiUserChat\":true"))
        val response = call("GET", "/api/chats/appPermissions", signIn(mayNot))
        assertTrue(response.body().contains("\"createMultiUserChat\":false"), response.body())
        assertTrue(response.body().contains("\"createOneOnOneChat\":true"), response.body())
    }

    @Test
    fun `a new chat is published to the permission service, and republished from the internal call`() {
        val manager = newProfile()
        val outsider = newProfile()
        val chatId = createChat(signIn(manager), mapOf("PROFILE,$manager" to "MANAGER"))
        val manage = "ITEM#MANAGE@CHAT,$chatId"
        // Publishing the new chat's roles is asynchronous, so the check is polled; the outsider is
        // checked only once the manager's right has arrived.
        awaitUntil { check(manager, manage) == "OK" }
        assertEquals("NOT_ALLOWED", check(outsider, manage))

        // Clearing the chat's role assignments on the permission server makes the manager lose the
        // right, so the republish call is the only thing that can restore it.
        send("PUT", "$permission/roleAssignments/CHAT,$chatId", body = "{}")
        assertEquals("NOT_ALLOWED", check(manager, manage))
        assertEquals(200, call("POST", "/internal/publish/permissions").statusCode())
        awaitUntil { check(manager, manage) == "OK" }
    }

    @Test
    fun `a non-participant cannot read a chat, a reader cannot post or rename it, a manager can`() {
        val manager = newProfile()
        val reader = newProfile()
        val outsider = newProfile()
        // Rights here come from the chat's participant roles: READER may read but neither post nor
        // rename, MANAGER may do both.
        val chatId = createChat(signIn(manager), mapOf("PROFILE,$manager" to "MANAGER", "PROFILE,$reader" to "READER"))

        assertEquals(403, call("GET", "/api/chats/$chatId", signIn(outsider)).statusCode())
        assertEquals(200, call("GET", "/api/chats/$chatId", signIn(reader)).statusCode())
        assertEquals(403, postMessage(signIn(reader), chatId).statusCode())
        assertEquals(403, call("PUT", "/api/chats/$chatId?title=Renamed", signIn(reader)).statusCode())
        assertEquals(200, postMessage(signIn(manager), chatId).statusCode())
        val renamed = call("PUT", "/api/chats/$chatId?title=Renamed", signIn(manager))
        assertEquals(200, renamed.statusCode(), renamed.body())
    }

    @Test
    fun `the members of a user group participant get the group's access, if higher than their own`() {
        val manager = newProfile()
        val member = newProfile()
        val group = UUID.randomUUID()
        send("PUT", "$people/userGroups/$group", body = """{"tenantId":"$tenant","name":"Group","isAllTenantUsersGroup":false}""")
        send("PUT", "$people/userGroups/$group/members/$member")
        // The member is a direct READER and gets WRITER through the group, so the higher role
        // wins: posting works but renaming, which needs MANAGER, is still refused.
        val chatId = createChat(signIn(manager), mapOf("PROFILE,$manager" to "MANAGER", "PROFILE,$member" to "READER", "USER_GROUP,$group" to "WRITER"))

        // Group membership is resolved asynchronously, so the first successful read is polled
        // before the write checks.
        awaitUntil { call("GET", "/api/chats/$chatId", signIn(member)).statusCode() == 200 }
        assertEquals(200, postMessage(signIn(member), chatId).statusCode())
        assertEquals(403, call("PUT", "/api/chats/$chatId?title=Renamed", signIn(member)).statusCode())
    }

    @Test
    fun `without a manager a writer manages the participants, a reader only if there is no writer either, an outsider never`() {
        val writer = newProfile()
        val reader = newProfile()
        val outsider = newProfile()
        // No participant is a MANAGER, so the editParticipantsNoManager flag decides who may
        // change participants.
        val chatId = createChat(signIn(writer), mapOf("PROFILE,$writer" to "WRITER", "PROFILE,$reader" to "READER"))
        val allReaders = """{"PROFILE,$writer":"READER","PROFILE,$reader":"READER"}"""

        // With a WRITER present the reader's flag is false; after the writer demotes everyone to
        // READER, the reader's flag turns true and the reader may then make itself MANAGER.
        assertTrue(call("GET", "/api/chats/$chatId", signIn(reader)).body().contains("\"editParticipantsNoManager\":false"))
        assertEquals(403, call("PUT", "/api/chats/$chatId/participants", signIn(reader), allReaders).statusCode())
        assertTrue(call("GET", "/api/chats/$chatId", signIn(writer)).body().contains("\"editParticipantsNoManager\":true"))
        assertEquals(200, call("PUT", "/api/chats/$chatId/participants", signIn(writer), allReaders).statusCode())
        assertTrue(call("GET", "/api/chats/$chatId", signIn(reader)).body().contains("\"editParticipantsNoManager\":true"))
        assertEquals(403, call("PUT", "/api/chats/$chatId/participants", signIn(outsider), allReaders).statusCode())
        val response = call("PUT", "/api/chats/$chatId/participants", signIn(reader), """{"PROFILE,$reader":"MANAGER"}""")
        assertEquals(200, response.statusCode(), response.body())
    }

    @Test
    fun `deleting a chat removes its items from the permission service, republishing leaves them out, restoring brings them back`() {
        val manager = newProfile()
        val chatId = createChat(signIn(manager), mapOf("PROFILE,$manager" to "MANAGER"))
        val liveChatId = createChat(signIn(manager), mapOf("PROFILE,$manager" to "MANAGER"))
        val read = "ITEM#READ@CHAT,$chatId"
        // Two chats are made so that the live one shows when a republish has finished, while the
        // deleted one must stay absent.
        awaitUntil { check(manager, read) == "OK" && check(manager, "ITEM#READ@CHAT,$liveChatId") == "OK" }

        assertEquals(200, call("DELETE", "/api/chats/$chatId", signIn(manager)).statusCode())
        // A deleted chat's item is removed, not just denied, so the permission server answers
        // NOT_FOUND rather than NOT_ALLOWED.
        awaitUntil { check(manager, read) == "NOT_FOUND" }
        // Wiping the live chat's assignments and republishing means its return to OK proves the
        // republish ran, after which the deleted chat is checked once more.
        send("PUT", "$permission/roleAssignments/CHAT,$liveChatId", body = "{}")
        call("POST", "/internal/publish/permissions")
        awaitUntil { check(manager, "ITEM#READ@CHAT,$liveChatId") == "OK" }
        Thread.sleep(1000) // the stand-in reads the partitions in no fixed order
        assertEquals("NOT_FOUND", check(manager, read))
        // Restoring a deleted chat needs the MANAGE right on the tenant, granted here just before
        // the restore call.
        send("PUT", "$permission/roleAssignments/TENANT,$tenant", body = """{"MANAGE":["PROFILE#$manager"]}""")
        assertEquals(200, call("GET", "/api/chats/$chatId/restore", signIn(manager)).statusCode())
        awaitUntil { check(manager, read) == "OK" }
    }

    /** A token encrypted as the sign-in stand-in's, with claims it would not give. */
    private fun token(claims: JWTClaimsSet.Builder): String {
        // The public key property holds Base64 of an X.509 SubjectPublicKeyInfo, which
        // X509EncodedKeySpec parses into an RSA key.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(
            Base64.getDecoder().decode(environment.getRequiredProperty("just.common.jwt.publicKey")))) as RSAPublicKey
        // Encrypting with RSA-OAEP-256 and A256GCM under the service's public key yields a JWE the
        // service can decrypt, so only the claims make it fail.
        return EncryptedJWT(JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM), claims.build())
            .apply { encrypt(RSAEncrypter(publicKey)) }.serialize()
    }

    companion object {
        private const val BOUNDARY = "authorization-test-boundary"
        private const val MULTIPART = "multipart/form-data; boundary=$BOUNDARY"
        /**
         * Ids start at 4,000,000 plus a multiple of 1000 taken from the clock, so separate runs
         * start far apart; with nanoTime ending in 123456 the first id is 127,456,001. Each test
         * then steps the shared counter by one.
         */
        private val nextProfile = AtomicLong(4_000_000L + (System.nanoTime() % 1_000_000L) * 1000)

        /**
         * One form part with a JSON content type, framed by the boundary and closed by the
         * boundary followed by two dashes, as multipart/form-data requires.
         */
        private fun multipart(name: String, json: String) =
            "--$BOUNDARY\r\nContent-Disposition: form-data; name=\"$name\"\r\nContent-Type: application/json\r\n\r\n" +
                "$json\r\n--$BOUNDARY--\r\n"
    }
}
