/*
 * Reports whether the membership checksum from userGroupService matches the one
 * internalPeopleService returns, and checks this only on the primary cluster position.
 * doHealthCheck picks a status on each run, and setStatus writes it to the builder. setStatus also
 * stores that status and detail, so later runs can replay them while cacheCheckUntil lies ahead.
 * Only skipped and synchronized results start that one-hour cache; every other result is
 * recomputed on the next call.
 */
package de.braretix.chat.monitoring

import de.braretix.chat.business.InternalPeopleService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.model.ClusterPosition

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.temporal.TemporalAmount

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.stereotype.Component

@Component
class UserGroupMembershipChecksumHealthIndicator(
    private val internalPeopleService: InternalPeopleService,
    private val userGroupService: UserGroupService,
    private val clock: Clock,
    @param:Value(
        "\${service.cluster-position}")
    private val clusterPosition: ClusterPosition,
) : AbstractHealthIndicator(
    "User Group Membership Checksum Synchronized Health Check failed",
) {
    /**
     * Starts at construction time, so people counts as reachable for the first four hours after
     * startup.
     */
    private var lastResponseFromPeople: Instant = clock.instant()
    private var lastChecksum: String? = null
    /**
     * Time the current own checksum was first seen by isChecksumUnchangedSince; reset only when
     * that checksum changes.
     */
    private var lastChecksumDate: Instant? = null
    /**
     * EPOCH lies in the past, so the first run always does a full check instead of replaying
     * cached values.
     */
    private var cacheCheckUntil: Instant = Instant.EPOCH
    private var lastStatus: Status = Status.UNKNOWN
    private var lastDetailKey: String = "Not yet run"
    private var lastDetailValue: String = "User Group Membership Checksum Synchronized Health Check has not been run yet"
    override fun doHealthCheck(builder: Health.Builder) {
        if (clusterPosition != ClusterPosition.PRIMARY) {
            setStatus(builder, Status.UP, "Skipped", "Skip User Group Membership Checksum Synchronized Health Check since not running on primary.", true)
            return
        }
        if (clock.instant().isBefore(cacheCheckUntil)) {
            setStatus(builder, lastStatus, lastDetailKey, lastDetailValue)
            return
        }
        val peopleChecksum = internalPeopleService.getUserGroupMembershipChecksum()
        val ownChecksum = userGroupService.userGroupMembershipChecksum
        // An empty checksum from people while we have one means people could not be reached
        if (peopleChecksum.isNullOrEmpty() && ownChecksum.isNullOrEmpty().not()) {
            // Example: if the last usable answer came four hours and one minute ago, the result is
            // DOWN; within four hours it stays UP as skipped.
            if (lastResponseFromPeople.isBefore(clock.instant().minus(TIMELIMIT_FOR_UNREACHABLE_PEOPLE))) {
                setStatus(
                    builder,
                    Status.DOWN,
                    "Failed",
                    "Failed to retrieve checksum from people for over ${TIMELIMIT_FOR_UNREACHABLE_PEOPLE.toHours()} hours straight." +
                        "Please check people health indicator and connection between this health check and people service.",
                )
                return
            }
            setStatus(
                builder,
                Status.UP,
                "Skipped",
                "Failed to retrieve checksum from people. Maybe people service is down. Please check people health indicator.",
            )
            return
        }
        // Any answer that gets past the unreachable check resets the four-hour window, whether it
        // matches or not.
        lastResponseFromPeople = clock.instant()
        // Without any membership the own checksum is null and people's answer is empty.
        if (peopleChecksum == ownChecksum.orEmpty()) {
            setStatus(builder, Status.UP, "Synchronized", "Checksum $ownChecksum matches the checksum in people", true)
        } else {
            val validity = Duration.ofMinutes(5)
            // Example: a mismatch first seen with checksum a at t=0 records t=0 and reports in
            // progress; the same a at t=6 min is older than five minutes and gives DOWN.
            if (isChecksumUnchangedSince(ownChecksum, validity)) {
                setStatus(builder, Status.DOWN, "Not Synchronized", "Checksum $ownChecksum does not match the checksum in people $peopleChecksum and has not been synchronized since 5 minutes")
            } else {
                // Keeps the previous status, so an earlier DOWN stays DOWN and an earlier UP stays
                // UP; only the detail changes.
                setStatus(builder, lastStatus, "Synchronization in progress", "Checksum $ownChecksum does not match the checksum in people $peopleChecksum but synchronization still in progress")
            }
        }
        // Remembered for isChecksumUnchangedSince; the unreachable paths return before this line
        // and leave it unchanged.
        lastChecksum = ownChecksum
    }

    private fun isChecksumUnchangedSince(checksum: String?, duration: TemporalAmount): Boolean {
        val now = clock.instant()
        // Evaluated before lastChecksumDate is updated below, so a checksum that differs from the
        // last one always yields false.
        val isUnchangedSinceDuration = lastChecksumDate != null && lastChecksum != null && checksum == lastChecksum && now.minus(duration).isAfter(lastChecksumDate)
        // Updated only when the checksum changes, so the five minutes are measured from the first
        // mismatch seen with this checksum.
        if (lastChecksumDate == null || checksum != lastChecksum) lastChecksumDate = now
        return isUnchangedSinceDuration
    }

    /**
     * Records status and detail so cached runs can replay them; with shouldCache set, full checks
     * are postponed for one hour.
     */
    private fun setStatus(
        builder: Health.Builder,
        status: Status,
        detailKey: String,
        detailValue: String,
        shouldCache: Boolean = false,
    ) {
        builder.withDetail(detailKey, detailValue)
        lastDetailKey = detailKey
        lastDetailValue = detailValue
        builder.status(status)
        lastStatus = status
        if (shouldCache) {
            cacheCheckUntil = clock.instant().plus(Duration.ofHours(1))
        }
    }

    companion object {
        /**
         * Applies only while people answers null or empty and the own checksum is non-empty.
         */
        val TIMELIMIT_FOR_UNREACHABLE_PEOPLE: Duration = Duration.ofHours(4)
    }
}
