/*
 * Exposes maintenance and service-to-service endpoints under /internal, hidden from the generated
 * OpenAPI docs, and hands each request straight to an application service. The security
 * configuration permits these paths without a token, so no AuthorizationContext is taken here.
 * Handlers convert raw person ids to ProfileId and back at the boundary, and the push-token
 * endpoint checks its own arguments before deleting.
 */
package de.braretix.chat.controller

import de.braretix.chat.application.PermissionApplicationService
import de.braretix.chat.application.SettingsApplicationService
import de.braretix.chat.application.XmppApplicationService
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.mobile.service.MobileApplicationService
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.search.SolrIndexService
import de.braretix.chat.util.defaultSize
import io.swagger.v3.oas.annotations.Hidden
import org.springframework.beans.factory.annotation.Value
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import java.util.LinkedHashSet

@RestController
@RequestMapping("/internal")
@Hidden
class InternalController(
    private val permissionApplicationService: PermissionApplicationService,
    private val xmppApplicationService: XmppApplicationService,
    private val solrIndexService: SolrIndexService,
    private val settingsApplicationService: SettingsApplicationService,
    private val mobileApplicationService: MobileApplicationService,
    @Value("\${just.version}") private val justVersion: String
) {

    /**
     * Returns the just.version property captured once at construction.
     */
    @GetMapping("just/version")
    fun justVersion() = justVersion

    /*********************
     * Permissions
     ********************/

    @PostMapping("publish/permissions")
    fun publishAllPermissions() {
        permissionApplicationService.republishPermissions()
    }

    /*********************
     * Xmpp
     ********************/
    
    @PostMapping("xmpp/resyncChatNodes")
    fun clearAndSyncChatNodes() {
        xmppApplicationService.clearAndSyncChatNodes()
    }

    /*********************
     * Search
     ********************/

    @PostMapping("search/reindexChatCore")
    fun reindexChatCore() {
        solrIndexService.reindexChatCore()
    }
  
    /*********************
     * Settings
     ********************/
    
    @PostMapping("settings/chatNotifications")
    fun getChatNotifications(@RequestBody personIds: List<Long>): Map<Long, Boolean> {
        // Copying into a LinkedHashSet drops duplicate ids while keeping request order, e.g. [5,
        // 5, 7] becomes {ProfileId(5), ProfileId(7)}.
        val profileIds = personIds.mapTo(LinkedHashSet(personIds.defaultSize)) { ProfileId(it) }
        val mailDeliveryEnabledSettingsForProfileIds = settingsApplicationService
            .getMailDeliveryEnabledSettingsForProfileIds(profileIds)
        // Unwraps each ProfileId key back to its Long so callers get the same id form they sent,
        // e.g. {ProfileId(7)=true} becomes {7=true}.
        return mailDeliveryEnabledSettingsForProfileIds.mapKeys { it.key.value }
    }

    /**
     * Enable and disable differ only in the boolean passed to the same save call.
     */
    @PostMapping("settings/chatNotifications/{personId}/enable")
    fun enableChatNotifications(@PathVariable("personId") personId: Long) {
        settingsApplicationService.saveMailDeliveryEnabledSettingForProfile(ProfileId(personId), true)
    }

    @PostMapping("settings/chatNotifications/{personId}/disable")
    fun disableChatNotifications(@PathVariable("personId") personId: Long) {
        settingsApplicationService.saveMailDeliveryEnabledSettingForProfile(ProfileId(personId), false)
    }


    /*********************
     * Mobile
     ********************/
    
    @PostMapping("messages/unread/ios")
    fun getIosUnreadMessageCounts(@RequestBody profileIds: List<ProfileId>): Map<ProfileId, Long> {
        // Duplicates in the body are collapsed by toSet before the service is called.
        return mobileApplicationService.getIosUnreadMessageCounts(profileIds.toSet())
    }

    /**
     * Mapped to /internal/push; each parameter is optional on its own, but at least one must be
     * given.
     */
    @DeleteMapping("/push")
    fun deleteMobilePushTokens(
        @RequestParam(value = "profileId", required = false) profileId: ProfileId?,
        @RequestParam(value = "tenantId", required = false) tenantId: TenantId?
    ) {
        if (tenantId == null && profileId == null) {
            throw ValidationException("Either profileId or tenantId must be provided.")
        }
        // When both are given, both deletions run, the profile's tokens first and then the
        // tenant's; an exception from the first stops the second.
        if (profileId != null)
            mobileApplicationService.deleteUserPushTokens(profileId)
        if (tenantId != null)
            mobileApplicationService.deleteTenantPushTokens(tenantId)
    }

}
