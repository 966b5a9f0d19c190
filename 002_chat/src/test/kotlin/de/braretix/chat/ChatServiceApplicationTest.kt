/*
 * Checks that the service starts and that its health endpoint answers 401 with no token or a
 * forged one, but 200 for a signed-in profile and names PostgreSQL, and that the version endpoint
 * echoes the just.version property.
 */
package de.braretix.chat

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatServiceApplicationTest : ChatServiceTest() {

    @Test
    fun `starts on the embedded PostgreSQL and answers the health check of a signed-in user`() {
        assertEquals(401, call("GET", "/actuator/health").statusCode())
        assertEquals(401, call("GET", "/actuator/health", "forged").statusCode())

        val response = call("GET", "/actuator/health", signIn(1))
        assertEquals(200, response.statusCode(), response.body())
        assertTrue(response.body().contains("\"database\":\"PostgreSQL\""), response.body())
        assertEquals(environment.getRequiredProperty("just.version"), call("GET", "/internal/just/version").body())
    }
}
