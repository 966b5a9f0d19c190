package de.braretix.chat

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.core.env.Environment
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/**
 * Runs the chat service from its own start against the servers of [TestServers], and calls it as
 * a person would: over HTTP, signed in through the sign-in stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ChatServiceTest {

    @Autowired
    protected lateinit var environment: Environment

    private val client: HttpClient = HttpClient.newHttpClient()

    /** A new tenant for each test keeps the tests apart. */
    protected val tenant: UUID = UUID.randomUUID()

    protected fun send(method: String, url: String, token: String? = null, body: String? = null,
                       contentType: String = "application/json"): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI(url))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        // The Content-Type header is sent only with a body; `contentType` lets multipart callers
        // replace the JSON default.
        body?.let { request.header("Content-Type", contentType) }
        token?.let { request.header("Authorization", "Bearer $it") }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /** Calls the chat service itself. */
    protected fun call(method: String, path: String, token: String? = null, body: String? = null,
                       contentType: String = "application/json"): HttpResponse<String> =
        send(method, "http://localhost:${environment.getRequiredProperty("local.server.port")}$path", token, body, contentType)

    /**
     * Publishes a person of this test's tenant through the people stand-in, and waits until the
     * permission stand-in has read its tenant: the chat service keeps a refused chat-app right for
     * minutes.
     */
    protected fun person(profile: Long, fullName: String = "User $profile") {
        // The person is published as active, neither blocked nor deleted, and carries this test's
        // tenant.
        val response = send("PUT", "http://localhost:${TestServers.people.port()}/internal/people/$profile", body =
            """{"tenantId":"$tenant","email":"u$profile@example.org","fullName":"$fullName","firstName":"User",
               "lastName":"$profile","profileHash":"h$profile","imageUrl":"/img/$profile.png","active":true,
               "blocked":false,"deleted":false}""")
        // The body of a failed PUT becomes the failure message.
        check(response.statusCode() in 200..299) { response.body() }
        awaitUntil {
            send("POST", "http://localhost:${TestServers.permissionPort}/internal/check",
                body = """{"profileId":$profile,"roles":["TENANT#$tenant"]}""").body().contains("\"OK\"")
        }
    }

    /** A user token of the sign-in stand-in. */
    protected fun signIn(profile: Long): String =
        send("POST", "http://localhost:${TestServers.signInPort}/token?profileId=PROFILE,$profile&tenantId=$tenant").body()

    protected fun awaitUntil(timeout: Duration = Duration.ofSeconds(30), condition: () -> Boolean) {
        // A deadline, not a count of tries: a slow condition uses the time up sooner.
        val end = Instant.now().plus(timeout)
        while (!condition()) {
            check(Instant.now().isBefore(end)) { "condition not met within $timeout" }
            Thread.sleep(200)
        }
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun servers(registry: DynamicPropertyRegistry) {
            // Every shared server setting is registered as given; subclasses start against the
            // same servers.
            TestServers.properties.forEach { (name, value) -> registry.add(name) { value } }
        }
    }
}
