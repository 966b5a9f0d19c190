/*
 * Syncs user group memberships from a topic whose keys name a group and a profile, and whose
 * string values say whether the profile is a member. process parses a whole poll and keeps only
 * the last record for each membership. It then makes a single UserGroupService.updateMembers call
 * with the members to save and the members to delete. The timestamps on each UserGroupMember come
 * from the injected clock at parse time.
 */
package de.braretix.chat.kafka

import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.model.UserGroupMemberId
import java.time.Clock
import java.util.Properties
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
class UserGroupMemberKafkaConsumer(
    @Value("\${spring.kafka.bootstrap-servers:localhost:9092}") private val bootstrapServers: String,
    @Value("\${kafka.consumer-max-chunk-size:100}") private val maxChunkSize: Int,
    private val userGroupService: UserGroupService,
    private val clock: Clock,
) : AbstractKafkaConsumer<String, String>(
    createConsumer(bootstrapServers, maxChunkSize),
    setOf(TOPIC)
) {

    override val log: Logger
        get() = LOG

    /**
     * Example: a poll with g1@p1 -> true, g1@p2 -> true, g1@p1 -> false keeps only the later
     * g1@p1, because associate overwrites earlier entries with the same id. So p2 is saved and p1
     * is deleted. Records that cannot be parsed drop out through mapNotNull, and updateMembers is
     * still called when both lists are empty.
     */
    override fun process(records: ConsumerRecords<String, String>, context: KafkaConsumerContext) {
        val userGroupMembers = records
            .mapNotNull { record -> parse(record, clock) }
            .associate { it.id to it }
            .values
            .partition { it.isMember }

        val (toSave, toDelete) = userGroupMembers
        userGroupService.updateMembers(toSave.map(ParsedRecord::userGroupMember), toDelete.map(ParsedRecord::userGroupMember))
    }

    /**
     * Pairs a member with the membership flag taken from the record value; id is the key process
     * uses to drop duplicates.
     */
    private data class ParsedRecord(val userGroupMember: UserGroupMember, val isMember: Boolean) {
        val id get() = userGroupMember.id
    }

    companion object {

        private val LOG: Logger = LoggerFactory.getLogger(UserGroupMemberKafkaConsumer::class.java)

        const val TOPIC = "just.people.userGroupMembers"

        // record keys have the form "<userGroupId>@<profileId>"
        private fun parse(record: ConsumerRecord<String, String>, clock: Clock): ParsedRecord? = try {
            // The key is split at its first '@', so "g1@p1" gives group "g1" and profile "p1", and
            // any further '@' stays in the profile part. A key without '@' is logged and dropped.
            // An IllegalArgumentException raised while building the ids also yields null.
            val indexOfAt = record.key().indexOf('@')
            if (indexOfAt != -1) {
                val groupId = UserGroupId.fromCanonicalId(record.key().substring(0, indexOfAt))
                val profileId = ProfileId.fromCanonicalId(record.key().substring(indexOfAt + 1))
                // Only a value equal to "true", ignoring case, marks membership. A null value or
                // any other text counts as not a member and sends the pair to deletion.
                val isMember = record.value()?.toBoolean() ?: false
                ParsedRecord(userGroupMemberOf(groupId, profileId, clock), isMember)
            } else {
                LOG.warn("Skip record with key '${record.key()}'. Might be legacy key format.")
                null
            }
        } catch (e: IllegalArgumentException) {
            LOG.error(
                "Failed to update user group membership - record was '${record.key()} -> ${record.value()}'. Skipping...",
                e
            )
            null
        }

        private fun userGroupMemberOf(groupId: UserGroupId, profileId: ProfileId, clock: Clock): UserGroupMember =
            UserGroupMember(UserGroupMemberId(groupId, profileId), clock.instant(), clock.instant())

        /**
         * Keys and values are both read as plain strings. Auto commit is off, a new group starts
         * from the earliest offset, and each poll returns at most maxChunkSize records.
         */
        fun createConsumer(bootstrapServers: String, maxChunkSize: Int): Consumer<String, String> {
            val kafkaConsumerProperties = Properties()
            kafkaConsumerProperties[ConsumerConfig.GROUP_ID_CONFIG] = "just.chat-service.userGroupMembersConsumer"
            kafkaConsumerProperties[ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
            kafkaConsumerProperties[ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG] = "false"
            kafkaConsumerProperties[ConsumerConfig.AUTO_OFFSET_RESET_CONFIG] = "earliest"
            kafkaConsumerProperties[ConsumerConfig.MAX_POLL_RECORDS_CONFIG] = maxChunkSize
            return KafkaConsumer(
                kafkaConsumerProperties,
                StringDeserializer(),
                StringDeserializer()
            )
        }
    }
}
