package de.braretix.chat.mobile.service

import de.braretix.chat.model.ProfileId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.body

@Service
class InternalNotificationService(
  @Qualifier("notificationRestClient") private val restClient: RestClient,
) {
  companion object {
    private val LOG: Logger = LoggerFactory.getLogger(InternalNotificationService::class.java)
  }

  fun getUnreadSocialNotificationCounts(
    profileIds: Set<ProfileId>
  ): Map<ProfileId, Int> {
    if (profileIds.isEmpty()) {
      return emptyMap()
    }

    return try {
      restClient
        .post()
        .uri("/notification/open")
        .body(profileIds)
        .header("Content-Type", "application/json")
        .retrieve()
        .body()
        ?: emptyMap()
    } catch (e: Exception) {
      LOG.error("Error while retrieving unread social notification counts", e)
      emptyMap()
    }
  }
}
