/*
 * Fetches a checksum string over HTTP from the configured base URL, blocking the caller until it
 * arrives; any error is logged and returned as an empty string.
 */
package de.braretix.chat.business

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpHeaders
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.bodyToMono

@Service
class InternalPeopleService(
    @Value("\${just.people.internal.baseUrl}") peopleInternalBaseUrl: String,
    webClientBuilder: WebClient.Builder
) {

    /**
     * Built once per service with JSON as the default Accept header; the checksum request
     * overrides it with text/plain.
     */
    private val webClient: WebClient = webClientBuilder
        .baseUrl(peopleInternalBaseUrl)
        .defaultHeader(HttpHeaders.ACCEPT, "application/json")
        .build()

    fun getUserGroupMembershipChecksum(): String {
        // block() waits on the calling thread, and an empty body also yields "" through the elvis
        // fallback.
        return webClient.get().uri("/userGroupMembershipChecksum")
            .header(HttpHeaders.ACCEPT, "text/plain")
            .retrieve()
            .bodyToMono<String>()
            .doOnError { e -> LOG.error("Error while retrieving userGroupMembershipChecksum", e) }
            .onErrorReturn("")
            .block() ?: ""
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(InternalPeopleService::class.java)
    }
}
