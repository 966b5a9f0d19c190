/*
 * Reads user group memberships by profile or by group and computes a checksum over all
 * memberships. The bulk lookups split ids into batches of MAX_IN_CLAUSE_PARAMS, query each batch
 * and regroup the combined rows into maps keyed by profile or group id.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbUserGroupMember
import de.braretix.chat.persistence.model.DbUserGroupMemberId
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

@Repository
interface UserGroupMemberRepository : JpaRepository<DbUserGroupMember, DbUserGroupMemberId> {
    @Deprecated(
        "Do not use this function directly. Use {@link #findUserGroupIdByProfileIds(profileIds)} instead."
    )
    fun findByProfileIdIn(profileIds: Set<String>): List<DbUserGroupMember>

    /**
     * Maps each profile to its group ids in first-seen order; profiles in no group have no key.
     * Rows (g1, p1) and (g2, p1) give p1 to {g1, g2}.
     */
    fun findUserGroupIdByProfileIds(profileIds: Set<String>): Map<String, Set<String>> =
        profileIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByProfileIdIn(it.toSet()) }
            .groupBy { it.profileId }
            .mapValues { (_, members) -> members.mapTo(linkedSetOf()) { it.groupId } }

    @Deprecated(
        "Do not use this function directly. Use {@link #findUserGroupMembersByGroupIds(userGroupIds)} instead."
    )
    fun findByGroupIdIn(userGroupIds: Set<String>): List<DbUserGroupMember>

    fun findUserGroupMembersByGroupIds(userGroupIds: Iterable<String>): Map<String, Set<DbUserGroupMember>> =
        userGroupIds.chunked(MAX_IN_CLAUSE_PARAMS)
            .flatMap { findByGroupIdIn(it.toSet()) }
            .groupBy { it.groupId }
            .mapValues { it.value.toSet() }

    /**
     * Each row becomes a string like g1@p1; these are sorted, joined with commas and hashed with
     * MD5, so any added or removed membership changes the hashed input. With no rows the aggregate
     * is NULL and the method returns null.
     */
    @Query(
        value = """
        SELECT MD5(ARRAY_TO_STRING(ARRAY_AGG(membership),',')) AS checksum FROM (
            SELECT group_id || '@' || profile_id as membership 
            FROM user_group_member ORDER BY membership
        ) AS members
        """,
        nativeQuery = true
    )
    fun getUserGroupMembershipChecksum(): String?
}
