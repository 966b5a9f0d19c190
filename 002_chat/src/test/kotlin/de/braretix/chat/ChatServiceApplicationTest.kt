package de.braretix.chat

import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.Optional
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.core.env.Environment
import org.springframework.kafka.test.context.EmbeddedKafka

@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ["spring.kafka.bootstrap-servers=\${spring.embedded.kafka.brokers}"],
)
@EmbeddedKafka
class ChatServiceApplicationTest(@Autowired private val environment: Environment) {

    private fun get(path: String, token: String?): HttpResponse<String> {
        val port = environment.getRequiredProperty("local.server.port")
        val request = HttpRequest.newBuilder(URI("http://localhost:$port$path"))
        token?.let { request.header("Authorization", "Bearer $it") }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun userToken(): String {
        val publicKey = Base64.getDecoder().decode(environment.getRequiredProperty("just.common.jwt.publicKey"))
        return JwtGenerators.createEncryptedJwtGenerator(PublicKeyCache({ Optional.empty() }, { Optional.of(publicKey) }))
            .generateJWT(JwtClaimsBuilder().withSubject("PROFILE,1").withCustomClaim("tenantId", UUID.randomUUID().toString()))
    }

    @Test
    fun `starts on the embedded PostgreSQL and answers the health check of a signed-in user`() {
        assertEquals(403, get("/actuator/health", null).statusCode())
        assertEquals(403, get("/actuator/health", "forged").statusCode())

        val response = get("/actuator/health", userToken())
        // 503 while an outside server (Solr) is down; the body still lists every indicator
        assertTrue(response.statusCode() in setOf(200, 503), response.body())
        assertTrue(response.body().contains("\"database\":\"PostgreSQL\""), response.body())
    }
}
