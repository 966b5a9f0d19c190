package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ProfileDeletedEvent
import de.braretix.chat.business.model.event.ProfileRemovedFromChatsEvent
import de.braretix.chat.business.model.event.UserGroupDeletedEvent
import de.braretix.chat.business.model.event.UserGroupMembersAddedEvent
import de.braretix.chat.business.model.event.UserGroupMembersRemovedEvent
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatParticipantId
import de.braretix.chat.model.Diff
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.persistence.model.DbChatParticipant
import de.braretix.chat.persistence.model.DbChatParticipant.Companion.toChatParticipant
import de.braretix.chat.persistence.model.DbChatParticipant.Companion.toDbChatParticipant
import de.braretix.chat.persistence.model.DbRemovedParticipantProfileForSync
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.filterIsInstanceToSet
import de.braretix.chat.util.flattenValuesToSet
import de.braretix.chat.util.mapToSet
import java.time.Clock
import java.time.Instant
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Keeps the participants (profiles and user groups) of chats. A profile takes part in a chat
 * directly or through a user group it is member of; both together are its "effective"
 * participation. Every change is announced after commit with a [ChatParticipantsChangedEvent], and
 * profiles that lose access are recorded for the sync of their clients.
 */
@Service
class ChatParticipantService(
    private val chatParticipantRepository: ChatParticipantRepository,
    private val removedParticipantProfileForSyncRepository: RemovedParticipantProfileForSyncRepository,
    private val userGroupService: UserGroupService,
    private val profileService: ProfileService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    /**
     * Replaces the participants of the chat by the given ones. Participants kept with another
     * permission count as updated and keep their creation date; nothing happens when nothing
     * changes, unless the chat is new.
     */
    @Transactional
    fun setParticipants(
        chatId: ChatId,
        participants: Map<ParticipantId, PermissionType>,
        updater: ProfileId,
        isNewChat: Boolean = false,
    ) {
        // One instant for the whole change, so new rows get equal createdAt and updatedAt.
        val now = clock.instant()
        val oldParticipants = findByChatId(chatId)
        val oldParticipantsById = oldParticipants.associateBy { it.participantId }
        // Kept participants keep their createdAt. findChatsWithProfileAdded compares createdAt, so
        // a permission change does not count as being added again.
        val newParticipants = participants.map { (participantId, permissionType) ->
            ChatParticipant(
                id = ChatParticipantId(chatId, participantId),
                permissionType = permissionType,
                createdAt = oldParticipantsById[participantId]?.createdAt ?: now,
                updatedAt = now,
            )
        }
        val diff = Diff(from = oldParticipants, to = newParticipants, getId = { id }, getContent = { content })
        // For a new chat, the rows are written and the event is published even when the diff is
        // empty.
        if (!diff.hasChanges && !isNewChat) {
            return
        }
        chatParticipantRepository.deleteAll(diff.removed.map { it.toDbChatParticipant() })
        chatParticipantRepository.saveAll((diff.added + diff.modified).map { it.toDbChatParticipant() })

        // Computed from participant ids and current group memberships. Example: old {P1, G1 with
        // P1 and P2}, new {G1}. Both effective sets are {P1, P2}, so P1 counts as neither removed
        // nor added.
        val oldEffectiveProfileIds = getEffectiveProfileIds(oldParticipantsById.keys)
        val newEffectiveProfileIds = getEffectiveProfileIds(participants.keys)
        val effectiveProfileIdsRemoved = oldEffectiveProfileIds - newEffectiveProfileIds
        // These rows feed findChatsWithProfileRemoved for the sync of the profiles' clients.
        recordRemovedProfiles(chatId, effectiveProfileIdsRemoved)

        // Members of a user group whose permission changed also count as updated.
        val participantsUpdated = diff.modified.mapToSet { it.participantId }
        val event = ChatParticipantsChangedEvent(
            this,
            chatId,
            isNewChat = isNewChat,
            participantsAdded = diff.added.mapToSet { it.participantId },
            effectiveProfileIdsAdded = newEffectiveProfileIds - oldEffectiveProfileIds,
            participantsRemoved = diff.removed.mapToSet { it.participantId },
            effectiveProfileIdsRemoved = effectiveProfileIdsRemoved,
            participantsUpdated = participantsUpdated,
            effectiveProfileIdsUpdated = getEffectiveProfileIds(participantsUpdated),
            // A new chat gets its own "created" message instead of one about added participants.
            withSystemMessage = !isNewChat,
            updater = updater,
        )
        // Published only after commit, so listeners never act on a change that is rolled back.
        transactionUtils.afterCommit { applicationEventPublisher.publishEvent(event) }
    }

    /**
     * Removes the profile as direct participant; a profile that takes part only through a user
     * group cannot leave.
     */
    @Transactional
    fun leaveChat(chatId: ChatId, profileId: ProfileId) {
        // Keys are direct participant ids. A profile that takes part only through a group is not
        // among them.
        val participants = findByChatId(chatId).associate { it.participantId to it.permissionType }
        if (profileId !in participants) {
            throw ValidationException("Profile $profileId is no direct participant of chat $chatId and can't leave it.")
        }
        // The leaving profile is the updater. If it is also in a participating group, it keeps
        // effective access and is not recorded as removed.
        setParticipants(chatId, participants - profileId, profileId)
    }

    fun findByChatId(chatId: ChatId): List<ChatParticipant> =
        chatParticipantRepository.findByChatId(chatId.value).map { it.toChatParticipant() }

    /**
     * Chats without participants are absent from the result.
     */
    fun findByChatIds(chatIds: Collection<ChatId>): Map<ChatId, List<ChatParticipant>> =
        chatParticipantRepository.findByChatIds(chatIds.map { it.value })
            .map { (chatId, participants) -> ChatId(chatId) to participants.map { it.toChatParticipant() } }
            .toMap()

    /**
     * Moves the participants of a chat marked for deletion to the deleted participants, from where
     * [moveParticipantsFromDeleted] brings them back. Their profiles lose access to the chat.
     */
    @Transactional
    fun moveParticipantsToDeleted(chatId: ChatId, deletedBy: ProfileId): List<ChatParticipant> {
        val participants = findByChatId(chatId)
        // The copy must happen before the delete, or there would be nothing left to copy.
        chatParticipantRepository.copyParticipantsToDeleted(chatId.value)
        chatParticipantRepository.deleteAll(participants.map { it.toDbChatParticipant() })
        // Every profile that had access through these participants is recorded as having lost it.
        recordRemovedProfiles(chatId, getEffectiveProfileIds(participants.map { it.participantId }))
        return participants
    }

    /**
     * Brings the participants of a restored chat back; they count as added.
     */
    @Transactional
    fun moveParticipantsFromDeleted(chatId: ChatId, restoredBy: ProfileId) {
        // The restored rows are copied back first, then the deleted copies are dropped. The
        // participants read afterwards are the restored ones.
        chatParticipantRepository.copyParticipantsFromDeleted(chatId.value)
        chatParticipantRepository.deleteParticipantFromDeletedChatIds(setOf(chatId.value))
        val participantIds = findByChatId(chatId).mapToSet { it.participantId }
        val event = ChatParticipantsChangedEvent(
            this,
            chatId,
            participantsAdded = participantIds,
            effectiveProfileIdsAdded = getEffectiveProfileIds(participantIds),
            withSystemMessage = false,
            updater = restoredBy,
        )
        transactionUtils.afterCommit { applicationEventPublisher.publishEvent(event) }
    }

    fun getOneOnOneChatIdByChatPartnerId(chatPartnerId: ProfileId, profileId: ProfileId): ChatId? =
        getOneOnOneChatIdByChatPartnerIds(setOf(chatPartnerId), profileId)[chatPartnerId]

    /**
     * The one-on-one chats of the profile with each of the partners; partners without such a chat
     * are absent.
     */
    fun getOneOnOneChatIdByChatPartnerIds(chatPartnerIds: Set<ProfileId>, profileId: ProfileId): Map<ProfileId, ChatId> =
        chatPartnerIds.map { it.toCanonicalId() }.chunked(CHUNK_SIZE)
            .flatMap { chatParticipantRepository.findOneOnOneChatPartners(profileId.toCanonicalId(), it) }
            .associate { ProfileId.fromCanonicalId(it.participantId) to ChatId(it.chatId) }

    /**
     * The other profile of each of the given one-on-one chats; chats without another (known)
     * profile are absent.
     */
    fun getDirectChatPartnersForProfile(chatIds: Set<ChatId>, profileId: ProfileId): Map<ChatId, Profile> {
        // Takes the first participant that is a profile and not the given one. User groups are
        // ignored, and chats where the profile is alone are absent.
        val partnerIdByChatId = findByChatIds(chatIds).mapNotNull { (chatId, participants) ->
            participants.map { it.participantId }
                .filterIsInstance<ProfileId>()
                .firstOrNull { it != profileId }
                ?.let { chatId to it }
        }.toMap()
        val profiles = profileService.findByIds(partnerIdByChatId.values.toSet())
        // Partners that profileService does not return are dropped.
        return partnerIdByChatId.mapNotNull { (chatId, partnerId) -> profiles[partnerId]?.let { chatId to it } }.toMap()
    }

    fun findOneOnOneChatIdsByProfileId(profileId: ProfileId): Set<ChatId> =
        chatParticipantRepository.findOneOnOneChatIdsByParticipantId(profileId.toCanonicalId()).mapToSet { ChatId(it) }

    /**
     * Each participant of the chat with the profiles it stands for: a profile itself, a user group
     * its members.
     */
    fun getProfileIdsOfParticipants(chatId: ChatId): Map<ChatParticipant, Set<ProfileId>> {
        val participants = findByChatId(chatId)
        val membersByGroupId = userGroupService.getProfileIdsByUserGroupIds(
            participants.map { it.participantId }.filterIsInstanceToSet<UserGroupId>(),
        )
        return participants.associateWith { participant ->
            when (val participantId = participant.participantId) {
                is ProfileId -> setOf(participantId)
                is UserGroupId -> membersByGroupId[participantId].orEmpty()
            }
        }
    }

    /**
     * All profiles that currently take part in a chat together with the profile, the profile
     * itself included.
     */
    fun getProfileIdsSharingChats(profileId: ProfileId): Set<ProfileId> {
        val chatIds = findChatIdsOfProfile(profileId)
        // The profile itself is included, since it takes part in each of these chats.
        return getEffectiveProfileIds(findByChatIds(chatIds).values.flatten().map { it.participantId })
    }

    /**
     * The chats the profile takes part in, directly or through a user group.
     */
    fun findChatIdsOfProfile(profileId: ProfileId): Set<ChatId> =
        getParticipantIdsOfProfile(profileId).map { it.toCanonicalId() }.chunked(CHUNK_SIZE)
            .flatMap { chatParticipantRepository.findByParticipantIdIn(it) }
            .mapToSet { ChatId(it.chatId) }

    /**
     * Chats the profile (or one of its user groups) was added to after since.
     */
    fun findChatsWithProfileAdded(profileId: ProfileId, since: Instant): Set<ChatId> =
        getParticipantIdsOfProfile(profileId).map { it.toCanonicalId() }.chunked(CHUNK_SIZE)
            .flatMap { chatParticipantRepository.findByParticipantIdInAndCreatedAtGreaterThan(it, since) }
            .mapToSet { ChatId(it.chatId) }

    /**
     * Chats the profile lost access to after since.
     */
    fun findChatsWithProfileRemoved(profileId: ProfileId, since: Instant): Set<ChatId> =
        removedParticipantProfileForSyncRepository
            .findDistinctByProfileIdAndCreatedAtGreaterThan(profileId.toCanonicalId(), since)
            .mapToSet { ChatId(it.chatId) }

    /**
     * Profiles updated after since that take part directly in a chat of the given participants.
     */
    fun findUpdatedDirectParticipants(participantIds: Set<ParticipantId>, since: Instant): Set<ProfileId> =
        participantIds.map { it.toCanonicalId() }.chunked(CHUNK_SIZE)
            .flatMap { chatParticipantRepository.findUpdatedProfileParticipantIds(it, since) }
            .mapToSet { ProfileId.fromCanonicalId(it) }

    /**
     * User groups updated after since that take part in a chat of the given participants.
     */
    fun findUpdatedGroupParticipants(participantIds: Set<ParticipantId>, since: Instant): Set<UserGroupId> =
        participantIds.map { it.toCanonicalId() }.chunked(CHUNK_SIZE)
            .flatMap { chatParticipantRepository.findUpdatedUserGroupParticipantIds(it, since) }
            .mapToSet { UserGroupId.fromCanonicalId(it) }

    /**
     * A deleted profile is removed from all its chats; everybody who shared a chat with it learns
     * about the removal.
     */
    @EventListener
    @Transactional
    fun onProfileDeleted(event: ProfileDeletedEvent) {
        // Collected before any row is deleted; afterwards the shared chats could no longer be
        // found.
        val recipientIds = getProfileIdsSharingChats(event.profileId) - event.profileId
        val participations = chatParticipantRepository.findByParticipantIdIn(listOf(event.profileId.toCanonicalId()))
        // A null updater marks a removal that no profile made.
        participations.forEach { removeParticipant(it, event.profileId, updater = null) }
        val removedEvent = ProfileRemovedFromChatsEvent(this, event.profileId, recipientIds)
        transactionUtils.afterCommit { applicationEventPublisher.publishEvent(removedEvent) }
    }

    /**
     * A deleted user group is removed from all its chats; its former members lose access unless
     * they take part otherwise.
     */
    @EventListener
    @Transactional
    fun onUserGroupDeleted(event: UserGroupDeletedEvent) {
        // The members come from the event, since the deleted group's members can no longer be
        // looked up.
        val formerMemberIds = event.userGroupMembers.mapToSet { it.id.profileId }
        chatParticipantRepository.findByParticipantIdIn(listOf(event.userGroupId.toCanonicalId()))
            .forEach { removeParticipant(it, event.userGroupId, updater = null, formerMemberIds) }
    }

    /**
     * New members of a user group now take part in the chats of the group.
     */
    @EventListener
    @Transactional(readOnly = true)
    fun onUserGroupMembersAdded(event: UserGroupMembersAddedEvent) {
        val addedByGroupId = event.userGroupMembers.groupBy({ it.id.groupId }, { it.id.profileId })
        forEachChatOfGroups(addedByGroupId.keys) { chatId, participantIds, membersByGroupId ->
            val groupIds = participantIds.filterIsInstance<UserGroupId>()
            // Profiles that take part directly or through another group were in the chat before.
            val alreadyParticipating = participantIds.filterIsInstanceToSet<ProfileId>() +
                groupIds.filter { it !in addedByGroupId }.flatMap { membersByGroupId[it].orEmpty() }
            // Example: G gains P1 and P2, and P1 already takes part directly. Only P2 counts as
            // added.
            val added = groupIds.flatMapTo(LinkedHashSet()) { addedByGroupId[it].orEmpty() } - alreadyParticipating
            // Events are published only when some profile gained or lost access.
            publishEffectiveChange(ChatParticipantsChangedEvent(this, chatId, effectiveProfileIdsAdded = added, withSystemMessage = false))
        }
    }

    /**
     * Former members of a user group lose access to the chats of the group unless they take part
     * otherwise.
     */
    @EventListener
    @Transactional
    fun onUserGroupMembersRemoved(event: UserGroupMembersRemovedEvent) {
        val removedByGroupId = event.userGroupMembers.groupBy({ it.id.groupId }, { it.id.profileId })
        forEachChatOfGroups(removedByGroupId.keys) { chatId, participantIds, _ ->
            val removed = participantIds.filterIsInstance<UserGroupId>()
                .flatMapTo(LinkedHashSet()) { removedByGroupId[it].orEmpty() } - getEffectiveProfileIds(participantIds)
            recordRemovedProfiles(chatId, removed)
            publishEffectiveChange(ChatParticipantsChangedEvent(this, chatId, effectiveProfileIdsRemoved = removed, withSystemMessage = false))
        }
    }

    private fun forEachChatOfGroups(
        groupIds: Set<UserGroupId>,
        action: (ChatId, Set<ParticipantId>, Map<UserGroupId, Set<ProfileId>>) -> Unit,
    ) {
        // The chats of all groups are found in queries of at most CHUNK_SIZE ids. Members are then
        // looked up once for every group across these chats.
        val chatIds = groupIds.map { it.toCanonicalId() }.chunked(CHUNK_SIZE)
            .flatMap { chatParticipantRepository.findByParticipantIdIn(it) }
            .mapToSet { ChatId(it.chatId) }
        val participantsByChatId = findByChatIds(chatIds)
        val membersByGroupId = userGroupService.getProfileIdsByUserGroupIds(
            participantsByChatId.values.flatten().map { it.participantId }.filterIsInstanceToSet<UserGroupId>(),
        )
        participantsByChatId.forEach { (chatId, participants) ->
            action(chatId, participants.mapToSet { it.participantId }, membersByGroupId)
        }
    }

    private fun publishEffectiveChange(event: ChatParticipantsChangedEvent) {
        // Skips events that would report no effective change.
        if (event.effectiveProfileIdsAdded.isNotEmpty() || event.effectiveProfileIdsRemoved.isNotEmpty()) {
            transactionUtils.afterCommit { applicationEventPublisher.publishEvent(event) }
        }
    }

    /**
     * Removes one participant row; formerProfileIds are the profiles it stood for when that can
     * no longer be looked up (members of a deleted group).
     */
    private fun removeParticipant(
        participant: DbChatParticipant,
        participantId: ParticipantId,
        updater: ProfileId?,
        formerProfileIds: Set<ProfileId> = getEffectiveProfileIds(listOf(participantId)),
    ) {
        // The default formerProfileIds is evaluated at the call, before this delete.
        val chatId = ChatId(participant.chatId)
        chatParticipantRepository.delete(participant)
        // Read after the delete, so the removed participant is not counted as remaining. Example:
        // G with P1 and P2 removed while P1 takes part directly gives removed {P2}.
        val remainingProfileIds = getEffectiveProfileIds(findByChatId(chatId).map { it.participantId })
        val removedProfileIds = formerProfileIds - remainingProfileIds
        recordRemovedProfiles(chatId, removedProfileIds)
        val event = ChatParticipantsChangedEvent(
            this,
            chatId,
            participantsRemoved = setOf(participantId),
            effectiveProfileIdsRemoved = removedProfileIds,
            withSystemMessage = false,
            updater = updater,
        )
        transactionUtils.afterCommit { applicationEventPublisher.publishEvent(event) }
    }

    private fun getParticipantIdsOfProfile(profileId: ProfileId): Set<ParticipantId> =
        userGroupService.getUserGroupIdsByProfileId(profileId) + profileId

    private fun getEffectiveProfileIds(participantIds: Collection<ParticipantId>): Set<ProfileId> {
        val groupIds = participantIds.filterIsInstanceToSet<UserGroupId>()
        // Skips the user group lookup when there are no groups.
        val memberIds = if (groupIds.isEmpty()) {
            emptySet()
        } else {
            userGroupService.getProfileIdsByUserGroupIds(groupIds).flattenValuesToSet()
        }
        return participantIds.filterIsInstanceToSet<ProfileId>() + memberIds
    }

    private fun recordRemovedProfiles(chatId: ChatId, profileIds: Set<ProfileId>) {
        // Nothing is saved for an empty set.
        if (profileIds.isNotEmpty()) {
            removedParticipantProfileForSyncRepository.saveAll(
                profileIds.map { DbRemovedParticipantProfileForSync(chatId, it) },
            )
        }
    }

    /**
     * Example: 2500 ids run as three queries of 1000, 1000 and 500.
     */
    companion object {
        /**
         * Most entries in one WHERE-IN clause.
         */
        private const val CHUNK_SIZE = 1000
    }
}
