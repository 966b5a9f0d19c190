package de.braretix.chat.authorization

import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.config.CacheConfig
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
import de.braretix.permission.client.rest.PermissionRequestConnector
import org.springframework.cache.annotation.Cacheable
import org.springframework.stereotype.Service

/**
 * Chat permissions come from the chat's participants: a profile holds the highest permission type
 * of its own participant entry and of the entries of its user groups, and a higher type includes
 * the lower ones (MANAGER > WRITER > READER). App and tenant rights are item roles asked from the
 * permission service.
 */
@Service
class AuthorizationService(
    private val chatParticipantService: ChatParticipantService,
    private val userGroupService: UserGroupService,
    private val permissionRequestConnector: PermissionRequestConnector,
) {

    /**
     * Cached for a few minutes (see [CacheConfig]), as it is asked on every request.
     */
    @Cacheable(CacheConfig.USE_CHAT_APP_CACHE)
    fun mayUseChatApp(tenantId: TenantId, profileId: ProfileId): Boolean =
        hasChatAppRole(PermissionAction.USE.actionName, tenantId, profileId)

    fun mayProfileCreateOneOnOneChat(tenantId: TenantId, profileId: ProfileId): Boolean =
        hasChatAppRole("CHAT_CREATE_ONE_TO_ONE", tenantId, profileId)

    fun mayProfileCreateMultiUserChat(tenantId: TenantId, profileId: ProfileId): Boolean =
        hasChatAppRole("CHAT_CREATE_MANY_TO_MANY", tenantId, profileId)

    /**
     * Every asked role gets an answer; a role the permission service does not know is NOT_FOUND.
     */
    fun hasRoles(roles: Set<Role>, profileId: ProfileId): Map<Role, AuthorizationResult> =
        permissionRequestConnector.checkRoles(profileId.value, roles)

    /**
     * True for an item only if the profile may do every one of the actions on it.
     */
    fun <T : PermissionRole> mayAll(items: Set<T>, actions: Set<PermissionAction>, profileId: ProfileId): Map<T, Boolean> {
        // Each item maps to one role per action. All roles of all items go to the permission
        // service in a single call.
        val rolesByItem = items.associateWith { item -> actions.map { item.toActionRole(it) } }
        val results = hasRoles(rolesByItem.values.flatten().toSet(), profileId)
        // A role missing from the answer counts as not OK. With an empty actions set, every item
        // maps to true.
        return rolesByItem.mapValues { (_, roles) -> roles.all { results[it] == AuthorizationResult.OK } }
    }

    /**
     * The roles a search result may be visible for to this profile: its own and those of its user
     * groups, in the form the index stores in visible_for_roles.
     */
    fun searchRolesBy(profileId: ProfileId): Set<Role> =
        setOf(profileId.toRole()) + userGroupService.getUserGroupIdsByProfileId(profileId).map { it.toRole() }

    /**
     * Throws NotFoundException for a chat without participants and NotAllowedException when the
     * profile lacks the permission.
     */
    fun checkChatPermission(chatId: ChatId, profileId: ProfileId, permissionType: PermissionType) {
        checkChatsPermission(setOf(chatId), profileId, permissionType)
    }

    fun checkChatsPermission(chatIds: Set<ChatId>, profileId: ProfileId, permissionType: PermissionType) {
        // Participants and the profile's user groups are loaded once for all chats.
        val participantsByChatId = chatParticipantService.findByChatIds(chatIds)
        val userGroupIds = userGroupService.getUserGroupIdsByProfileId(profileId)
        // Throws for the first failing chat, in the iteration order of chatIds. The chats after it
        // are not checked.
        chatIds.forEach { chatId ->
            val participants = participantsByChatId[chatId].orEmpty()
            if (participants.isEmpty()) {
                throw NotFoundException("Chat $chatId does not exist")
            }
            // permissionOf is null when the profile takes part neither directly nor through a
            // group. includes then fails, and the call throws NotAllowedException.
            if (!participants.permissionOf(profileId, userGroupIds).includes(permissionType)) {
                throw NotAllowedException("$profileId has no $permissionType permission for chat $chatId")
            }
        }
    }

    /**
     * A manager may manage the chat. While the chat has no manager, a participant manages it
     * temporarily if they may write or if the chat has no writer either.
     */
    fun checkManageOrTempManageChat(chatId: ChatId, profileId: ProfileId) {
        val participants = chatParticipantService.findByChatId(chatId)
        if (participants.isEmpty()) {
            throw NotFoundException("Chat $chatId does not exist")
        }
        val permission = participants.permissionOf(profileId, userGroupService.getUserGroupIdsByProfileId(profileId))
        // Group entries count here too, so a user group holding MANAGER means the chat has a
        // manager.
        val chatHasManager = participants.any { it.permissionType.includes(PermissionType.MANAGER) }
        val chatHasWriter = participants.any { it.permissionType.includes(PermissionType.WRITER) }
        // && binds tighter than ||. Examples without a manager: a READER is allowed only if nobody
        // holds WRITER, and a WRITER is always allowed. A non-participant is never allowed.
        val allowed = permission.includes(PermissionType.MANAGER) ||
                permission != null && !chatHasManager && (!chatHasWriter || permission.includes(PermissionType.WRITER))
        if (!allowed) {
            throw NotAllowedException("$profileId may not manage chat $chatId")
        }
    }

    /**
     * Every asked chat gets an entry; a chat without participants counts as not allowed.
     */
    fun hasPermissionForChats(chatIds: Set<ChatId>, profileId: ProfileId, permissionType: PermissionType): Map<ChatId, Boolean> {
        val participantsByChatId = chatParticipantService.findByChatIds(chatIds)
        val userGroupIds = userGroupService.getUserGroupIdsByProfileId(profileId)
        // Unlike checkChatsPermission, a chat without participants yields false instead of
        // throwing.
        return chatIds.associateWith { chatId ->
            participantsByChatId[chatId].orEmpty().permissionOf(profileId, userGroupIds).includes(permissionType)
        }
    }

    /**
     * The chats in which no participant holds the permission (e.g. chats without any writer).
     */
    fun filterChatIdsWithoutPermission(chatIds: Set<ChatId>, permissionType: PermissionType): Set<ChatId> {
        val participantsByChatId = chatParticipantService.findByChatIds(chatIds)
        // none() is true on an empty list, so chats without participants are included. The
        // LinkedHashSet keeps the order of chatIds.
        return chatIds.filterTo(LinkedHashSet()) { chatId ->
            participantsByChatId[chatId].orEmpty().none { it.permissionType.includes(permissionType) }
        }
    }

    /**
     * For each profile of the participants: whether one of the participants standing for it holds
     * the permission.
     */
    fun havePermission(profileIdsOfParticipants: Map<ChatParticipant, Set<ProfileId>>, permissionType: PermissionType): Map<ProfileId, Boolean> {
        val result = LinkedHashMap<ProfileId, Boolean>()
        profileIdsOfParticipants.forEach { (participant, profileIds) ->
            val holds = participant.permissionType.includes(permissionType)
            // A profile represented by several participants is true if any one of them holds the
            // permission. The "== true" treats an absent entry as false.
            profileIds.forEach { profileId -> result[profileId] = result[profileId] == true || holds }
        }
        return result
    }

    private fun hasChatAppRole(action: String, tenantId: TenantId, profileId: ProfileId): Boolean {
        val role = Role.itemRole(action, AuthorizationContext.chatAppItemId(tenantId))
        // Only OK grants the role. NOT_FOUND and every other result count as no.
        return hasRoles(setOf(role), profileId)[role] == AuthorizationResult.OK
    }

    companion object {
        /**
         * The highest permission type the profile holds in these participants, directly or through
         * one of its user groups; null if it is no participant.
         */
        private fun List<ChatParticipant>.permissionOf(profileId: ProfileId, userGroupIds: Set<UserGroupId>): PermissionType? =
            filter { it.participantId == profileId || it.participantId in userGroupIds }
                .maxOfOrNull { it.permissionType }

        /**
         * Relies on PermissionType's natural order for MANAGER > WRITER > READER. permissionOf's
         * maxOfOrNull uses the same order.
         */
        private fun PermissionType?.includes(permissionType: PermissionType): Boolean =
            this != null && this >= permissionType
    }
}
