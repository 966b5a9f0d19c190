package de.braretix.chat.business

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.business.model.event.UserGroupDeletedEvent
import de.braretix.chat.business.model.event.UserGroupMembersAddedEvent
import de.braretix.chat.business.model.event.UserGroupMembersRemovedEvent
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.model.UserGroupMemberId
import de.braretix.chat.persistence.UserGroupMemberRepository
import de.braretix.chat.persistence.UserGroupRepository
import de.braretix.chat.persistence.model.DbUserGroup
import de.braretix.chat.persistence.model.DbUserGroupMember
import de.braretix.chat.persistence.model.DbUserGroupMemberId
import de.braretix.chat.persistence.model.DbUserGroupMemberId.Companion.toDbUserGroupMemberId
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.mapToSet
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Mirror of the user groups and their members of the people service (filled by the Kafka
 * consumers of just.people.userGroup and just.people.userGroupMembers). Deleted groups and changed
 * memberships are announced after commit.
 */
@Service
class UserGroupService(
    private val userGroupRepository: UserGroupRepository,
    private val userGroupMemberRepository: UserGroupMemberRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
) {
    /**
     * MD5 over all memberships, to compare with the checksum of the people service; null without
     * any membership.
     */
    val userGroupMembershipChecksum: String?
        get() = userGroupMemberRepository.getUserGroupMembershipChecksum()

    /**
     * Unknown ids are absent from the result.
     */
    fun findByIds(ids: Set<UserGroupId>): Map<UserGroupId, UserGroup> =
        ids.map { it.toCanonicalId() }.chunked(CHUNK_SIZE)
            .flatMap { userGroupRepository.findAllById(it) }
            .map { it.toUserGroup() }
            .associateBy { it.id }

    fun getUserGroupIdsByProfileId(profileId: ProfileId): Set<UserGroupId> =
        userGroupMemberRepository.findUserGroupIdByProfileIds(setOf(profileId.toCanonicalId()))[profileId.toCanonicalId()]
            .orEmpty()
            .mapToSet { UserGroupId.fromCanonicalId(it) }

    /**
     * The member profiles of each group; groups without members are absent.
     */
    fun getProfileIdsByUserGroupIds(userGroupIds: Set<UserGroupId>): Map<UserGroupId, Set<ProfileId>> =
        userGroupMemberRepository.findUserGroupMembersByGroupIds(userGroupIds.map { it.toCanonicalId() })
            .map { (groupId, members) ->
                UserGroupId.fromCanonicalId(groupId) to members.mapToSet { ProfileId.fromCanonicalId(it.profileId) }
            }
            .toMap()

    /**
     * The group of all users of the tenant, null if the people service has sent none.
     */
    fun findAllUsersGroup(tenantId: TenantId): UserGroup? =
        userGroupRepository.findOneByTenantIdAndIsAllTenantUsersGroupTrue(tenantId.value)?.toUserGroup()

    /**
     * Creates or updates the group; an existing group keeps its creation date.
     */
    @Transactional
    fun save(userGroup: UserGroup): UserGroup =
        userGroupRepository.save(userGroup.toDbUserGroup()).toUserGroup()

    /**
     * Deletes the group with its memberships.
     */
    @Transactional
    fun deleteById(id: UserGroupId) {
        val members = userGroupMemberRepository.findUserGroupMembersByGroupIds(listOf(id.toCanonicalId()))[id.toCanonicalId()]
            .orEmpty()
        userGroupMemberRepository.deleteAll(members)
        userGroupRepository.deleteById(id.toCanonicalId())
        val event = UserGroupDeletedEvent(this, id, members.mapToSet { it.toUserGroupMember() })
        transactionUtils.afterCommit { applicationEventPublisher.publishEvent(event) }
    }

    /**
     * Adds the memberships of toSave and removes those of toDelete. Only memberships that really
     * change are announced: adding an existing or removing a missing membership does nothing.
     */
    @Transactional
    fun updateMembers(toSave: List<UserGroupMember>, toDelete: List<UserGroupMember>) {
        val existingToSave = userGroupMemberRepository.findAllById(toSave.map { it.id.toDbUserGroupMemberId() })
            .mapToSet { DbUserGroupMemberId(it.groupId, it.profileId) }
        val added = toSave.filter { it.id.toDbUserGroupMemberId() !in existingToSave }
        userGroupMemberRepository.saveAll(added.map { it.toDbUserGroupMember() })

        val removed = userGroupMemberRepository.findAllById(toDelete.map { it.id.toDbUserGroupMemberId() })
        userGroupMemberRepository.deleteAll(removed)

        if (added.isNotEmpty()) {
            val event = UserGroupMembersAddedEvent(this, added)
            transactionUtils.afterCommit { applicationEventPublisher.publishEvent(event) }
        }
        if (removed.isNotEmpty()) {
            val event = UserGroupMembersRemovedEvent(this, removed.map { it.toUserGroupMember() })
            transactionUtils.afterCommit { applicationEventPublisher.publishEvent(event) }
        }
    }

    companion object {
        /**
         * Most entries in one WHERE-IN clause.
         */
        private const val CHUNK_SIZE = 1000

        private fun DbUserGroup.toUserGroup() = UserGroup(
            id = UserGroupId.fromCanonicalId(id),
            name = name,
            tenantId = TenantId(tenantId),
            isAllTenantUsersGroup = isAllTenantUsersGroup,
            createdAt = checkNotNull(createdAt),
            updatedAt = checkNotNull(updatedAt),
        )

        private fun UserGroup.toDbUserGroup() = DbUserGroup(
            id = id.toCanonicalId(),
            name = name,
            tenantId = tenantId.value,
            isAllTenantUsersGroup = isAllTenantUsersGroup,
        ).also {
            it.createdAt = createdAt
            it.updatedAt = updatedAt
        }

        private fun DbUserGroupMember.toUserGroupMember() = UserGroupMember(
            id = UserGroupMemberId(UserGroupId.fromCanonicalId(groupId), ProfileId.fromCanonicalId(profileId)),
            createdAt = checkNotNull(createdAt),
            updatedAt = checkNotNull(updatedAt),
        )

        private fun UserGroupMember.toDbUserGroupMember() = DbUserGroupMember(
            groupId = id.groupId.toCanonicalId(),
            profileId = id.profileId.toCanonicalId(),
        ).also {
            it.createdAt = createdAt
            it.updatedAt = updatedAt
        }
    }
}
