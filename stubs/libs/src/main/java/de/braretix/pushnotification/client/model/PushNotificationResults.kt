/*
 * Stand-in for the outside client library de.braretix.pushnotification.client (not served by any
 * registry): written from its callers (002_chat mobile/util/JunoUtils.kt,
 * mobile/service/JunoRestClientService.kt). Kotlin, not Java: the caller passes named arguments,
 * which a Java constructor does not allow.
 */
package de.braretix.pushnotification.client.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * The answer of the Juno push gateway to a batch: the result per notification id, and how many
 * notifications the batch held.
 */
data class PushNotificationResults @JsonCreator constructor(
    @param:JsonProperty("results")
    val results: Map<UUID, PushNotificationResult>,
    @param:JsonProperty("totalNumber")
    val totalNumber: Int,
)
