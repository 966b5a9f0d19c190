/*
 * Ties one caller's profile, tenant and locale to an authorization service and offers permission
 * checks for chats, profiles, user groups, the tenant and its chat app. The role-based checks
 * build Role objects, ask the service through hasRoles, and pass each result to
 * checkAuthorizationResult, which throws on NOT_FOUND or NOT_ALLOWED. Chat checks hand a
 * PermissionType straight to the service. The may methods return a map of booleans keyed by id.
 * toMultiUserChatsAllowedActions merges the manage and write maps into per-chat action flags.
 */
package de.braretix.chat.authorization

import de.braretix.chat.application.model.AllowedActions
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionAction
import de.braretix.chat.model.PermissionRole
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.slf4j.LoggerFactory
import java.util.Locale

class AuthorizationContext(

        val profileId: ProfileId,

        val tenantId: TenantId,

        val locale: Locale,

        private val authService: AuthorizationService
) {

    fun checkCreateOneOnOneChat() {

        // An item role on the tenant's chat app item, checked as is without being derived from an
        // action.
        check(setOf(Role.itemRole("CHAT_CREATE_ONE_TO_ONE", chatAppItemId(tenantId))))
    }

    fun checkCreateGroupChat() {

        check(setOf(Role.itemRole("CHAT_CREATE_MANY_TO_MANY", chatAppItemId(tenantId))))
    }

    fun checkRestoreChats() {

        // The tenant itself is the permission role here, and toActionRole turns it into a role for
        // MANAGE.
        check(setOf(tenantId), PermissionAction.MANAGE)
    }

    fun checkReadProfile(profileId: ProfileId) {
        // Wraps the single id so that single and multiple profile reads take the same path.
        checkReadProfiles(setOf(profileId))
    }

    fun checkReadProfiles(profileIds: Set<ProfileId>) {
        check(profileIds, PermissionAction.READ)
    }

    fun mayReadProfiles(profileIds: Set<ProfileId>): Map<ProfileId, Boolean> {
        // Returns a result for each profile instead of going through checkAuthorizationResult, so
        // the caller decides what to do per profile.
        return authService.mayAll(profileIds, setOf(PermissionAction.READ), profileId)
    }

    fun mayInteractWithUserGroups(userGroupIds: Set<UserGroupId>): Map<UserGroupId, Boolean> {
        // Both USE and READ are requested for each group, and the service decides how they combine
        // into one boolean.
        return authService.mayAll(userGroupIds, setOf(PermissionAction.USE, PermissionAction.READ), profileId)
    }

    fun checkReadChat(chatId: ChatId) {

        authService.checkChatPermission(chatId, profileId, PermissionType.READER)
    }

    fun checkWriteChat(chatId: ChatId) {

        authService.checkChatPermission(chatId, profileId, PermissionType.WRITER)
    }

    fun checkWriteChats(chatIds: Set<ChatId>) {

        authService.checkChatsPermission(chatIds, profileId, PermissionType.WRITER)
    }

    fun checkManageChat(chatId: ChatId) {

        authService.checkChatPermission(chatId, profileId, PermissionType.MANAGER)
    }

    fun checkManageOrTempManageChat(chatId: ChatId) {

        // Delegated as a whole, because temporary manager rights are not expressed through a
        // PermissionType here.
        authService.checkManageOrTempManageChat(chatId, profileId)
    }

    fun mayManageChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> {

        return authService.hasPermissionForChats(chatIds, profileId, PermissionType.MANAGER)
    }

    fun mayWriteChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> {

        return authService.hasPermissionForChats(chatIds, profileId, PermissionType.WRITER)
    }

    fun mayReadChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> {

        return authService.hasPermissionForChats(chatIds, profileId, PermissionType.READER)
    }

    /**
     * Passing empty sets means editParticipantsNoManager is always false here.
     */
    fun toMultiUserChatsAllowedActionsWithoutTemporaryPermissions(multiUserChatIds: Set<ChatId>)
            : Map<ChatId, AllowedActions> {

        return toMultiUserChatsAllowedActions(multiUserChatIds, setOf(), setOf())
    }

    fun toMultiUserChatsAllowedActions(
            multiUserChatIds: Set<ChatId>,
            chatsWithoutWriter: Set<ChatId>,
            chatsWithoutManager: Set<ChatId>
    ): Map<ChatId, AllowedActions> {

        // Each map is fetched once for the whole set, before any per-chat flags are built.
        val mayManage = mayManageChats(multiUserChatIds)
        val mayWrite = mayWriteChats(multiUserChatIds)
        return multiUserChatIds.associateWith { chatId ->
            val manage = mayManage[chatId] ?: false
            val write = mayWrite[chatId] ?: false
            // Example: a chat in both chatsWithoutManager and chatsWithoutWriter gives true even
            // when write is false. A chat only in chatsWithoutManager follows write. A chat not in
            // chatsWithoutManager gives false.
            val chatHasNoManager = chatsWithoutManager.contains(chatId) && (
                    chatsWithoutWriter.contains(chatId) || write)
            AllowedActions(
                    editParticipants = manage,
                    editParticipantsNoManager = chatHasNoManager, // chat without manager: allowed if it has no writer or the user may write
                    editTitle = manage,
                    editIcon = manage,
                    deleteChat = manage,
                    postMessage = write,
                    pinMessage = write
            )
        }
    }

    private fun check(itemsToCheck: Set<PermissionRole>, permissionAction: PermissionAction) {

        // An empty set skips the service call, so checking nothing succeeds.
        if (itemsToCheck.isEmpty()) {
            return
        }
        // Each item becomes a role for the requested action, for example the tenant with MANAGE in
        // checkRestoreChats.
        val rolesToCheck = itemsToCheck.map { item -> item.toActionRole(permissionAction)}.toSet()
        check(rolesToCheck)
    }

    private fun check(rolesToCheck: Set<Role>) {

        // The first failing role throws and ends the loop, so any later failures are not reported.
        authService.hasRoles(rolesToCheck, profileId)
                .forEach { (role, authResult) -> checkAuthorizationResult(role, authResult) }
    }

    private fun checkAuthorizationResult(checkedRole: Role, authResult: AuthorizationResult) {

        // A missing item and a refused permission map to distinct exceptions, and only OK returns
        // normally.
        when (authResult) {
            AuthorizationResult.OK -> return
            AuthorizationResult.NOT_FOUND -> {
                // The guard skips building the log message when debug logging is off.
                if (LOG.isDebugEnabled) {
                    LOG.debug("$checkedRole does not exist")
                }
                throw NotFoundException("Failed permission check on $checkedRole")
            }
            AuthorizationResult.NOT_ALLOWED -> {
                if (LOG.isDebugEnabled) {
                    LOG.debug("$profileId is not allowed to $checkedRole")
                }
                throw NotAllowedException("Failed permission check on $checkedRole")
            }
        }
    }

    companion object {

        private val LOG = LoggerFactory.getLogger(AuthorizationContext::class.java)

        /**
         * Builds the item id that both chat-creation item roles are checked against.
         */
        fun chatAppItemId(tenantId: TenantId): String {
            // For tenant value 42 this yields "APP,chat_42".
            return "APP,chat_${tenantId.value}"
        }
    }
}
