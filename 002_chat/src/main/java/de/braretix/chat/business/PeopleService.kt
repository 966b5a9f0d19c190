/*
 * Wraps outbound REST calls for participant name search and profile image upload and removal.
 * Search and delete go through the API-gateway RestOperations. Upload uses a separate
 * RestOperations instance and sends a multipart body. Search responses are read into private row
 * types and mapped to ParticipantIds.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.PeopleProfile
import de.braretix.chat.model.Offset
import de.braretix.chat.model.Offset.Companion.asLimitOffset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PeopleItemType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.util.bodyOrNotFound
import de.braretix.chat.util.buildUri
import de.braretix.chat.util.createMultipartPayload
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.HttpMethod
import org.springframework.stereotype.Service
import org.springframework.web.client.RestOperations
import org.springframework.web.multipart.MultipartFile

@Service
class PeopleService(
    @Value("\${just.people.api.url}") private val peopleApiUrl: String,
    @Value("\${just.mobile.api.url}") private val mobileApiUrl: String,
    @Qualifier("apiGatewayRestOperations") private val restOperations: RestOperations,
    @Qualifier("userImageUploadRestOperations") private val userImageUploadRestOperations: RestOperations
) {
    fun searchParticipants(
        tenantId: TenantId,
        query: String,
        offset: Offset,
        types: List<PeopleItemType> = emptyList()
    ): List<ParticipantId> {
        val limitOffset = offset.asLimitOffset()

        // A blank query is filtered out of the map, so buildUri gets an empty map instead of a
        // blank value; tenant, offset and limit are always added.
        val searchParticipantsUri = buildUri("$peopleApiUrl/search/names", mapOf("query" to query).filterValues { it.isNotBlank() }) {
            queryParam("tenantId", tenantId.toCanonicalId())
            queryParam("offset", limitOffset.offset)
            queryParam("limit", limitOffset.limit)
            // With the default empty list, the request carries no type parameter at all.
            if (types.isNotEmpty()) {
                queryParam("type", types)
            }
        }
        val response = restOperations.getForEntity(searchParticipantsUri, SearchResult::class.java)
        return bodyOrNotFound(response).toParticipantIds()
    }

    fun updateUserImage(profileId: ProfileId, imageFile: MultipartFile): PeopleProfile {
        val payload = createMultipartPayload("image", listOf(imageFile))
        // The profile's canonical id fills the {profileId} URI variable. postForObject returns a
        // nullable result, so a null response body makes the cast throw.
        return userImageUploadRestOperations.postForObject(
            "${mobileApiUrl}/people/{profileId}/image",
            payload,
            PeopleProfile::class.java,
            profileId.toCanonicalId()
        ) as PeopleProfile
    }

    fun deleteUserImage(profileId: ProfileId): PeopleProfile {
        // The DELETE is sent with no request entity, and the response body is read as a
        // PeopleProfile through a ParameterizedTypeReference.
        val entity = restOperations.exchange(
            "${mobileApiUrl}/people/{profileId}/image",
            HttpMethod.DELETE,
            null,
            object : ParameterizedTypeReference<PeopleProfile>() {},
            profileId.toCanonicalId()
        )
        return bodyOrNotFound(entity)
    }

    private data class SearchResult(
        val rows: List<SearchResultRow>
    )

    private data class SearchResultRow(val id: String)

    companion object {
        /**
         * Each row's id string is parsed with fromCanonicalId, so the result keeps the order of
         * the response rows.
         */
        private fun SearchResult.toParticipantIds(): List<ParticipantId> =
            rows.map { ParticipantId.fromCanonicalId(it.id) }
    }
}
