/*
 * Keeps a local copy of user profiles in step with records from the persons Kafka topic and
 * answers lookups by profile id. Each Kafka batch is handled in one transaction. First one bulk
 * lookup loads the stored profiles. Then each record becomes a Profile that keeps the stored
 * timestamps, and only changed profiles go through save. save reads the old row, writes the new
 * one and hands a deleted or updated event to transactionUtils.afterCommit.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ProfileDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.kafka.model.KafkaProfile
import de.braretix.chat.kafka.model.KafkaProfile.Companion.toProfile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.persistence.ProfileRepository
import de.braretix.chat.persistence.model.DbProfile.Companion.toDbProfile
import de.braretix.chat.persistence.model.DbProfile.Companion.toProfile
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.filterAndLogDeserializationErrors
import de.braretix.chat.util.mapToSet
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Clock

/**
 * Service for syncing data of chat users.
 *
 * Use Kafka messages to sync data.
 */
@Service
class ProfileService(
    private val profileRepository: ProfileRepository,
    private val transactionUtils: TransactionUtils,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val clock: Clock,
) {
    @Transactional
    fun save(profile: Profile): Profile {
        // The old profile is read before writing, so the event can report the previous status and
        // whether the name changed. Null here means the profile is new.
        val oldProfile = profileRepository.findById(profile.id.toCanonicalId()).map { it.toProfile() }.orElse(null)
        val savedProfile = profileRepository.save(profile.toDbProfile()).toProfile()
        fireUpdateEventAfterCommit(savedProfile, oldProfile)
        return savedProfile
    }

    /**
     * Ids are converted to canonical form and queried in chunks of MAX_IN_CLAUSE_PARAMS. If that
     * limit were 1000, 2500 ids would take three findAllById calls (1000, 1000, 500). Ids with no
     * row are simply absent from the map, and an empty input runs no query.
     */
    fun findByIds(profileIds: Set<ProfileId>): Map<ProfileId, Profile> {
        val ids = profileIds.map { it.toCanonicalId() }
        return ids.chunked(MAX_IN_CLAUSE_PARAMS).flatMap {
            profileRepository.findAllById(it)
        }.map { it.toProfile() }
            .associateBy { it.id }
    }

    /**
     * Throws NotFoundException rather than returning null when no row has the canonical id.
     */
    fun getById(id: ProfileId): Profile =
        profileRepository.findById(id.toCanonicalId()).map { it.toProfile() }.orElseThrow {
            NotFoundException("User with id $id does not exist.")
        }

    @KafkaListener(
        id = "profileConsumer",
        containerFactory = "profileConsumerFactory",
        topics = [PERSONS_TOPIC],
        idIsGroup = false,
    )
    @Transactional
    internal fun onProfilesUpdate(records: ConsumerRecords<String, KafkaProfile>) {
        // Records that failed to deserialize are filtered out and logged before their values are
        // read.
        val kafkaProfiles = records.filterAndLogDeserializationErrors().map { it.value() }
        // A single lookup for the whole batch avoids one query per record.
        val currentProfiles = findByIds(kafkaProfiles.mapToSet { it.id })
        kafkaProfiles.forEach { kafkaProfile ->
            try {
                val currentProfile = currentProfiles[kafkaProfile.id]
                // Stored creation and update times are carried over. Only a profile seen for the
                // first time takes both from the clock.
                val createdAt = currentProfile?.createdAt ?: clock.instant()
                val updatedAt = currentProfile?.updatedAt ?: clock.instant()
                val newProfile = kafkaProfile.toProfile(createdAt, updatedAt)
                // Records equal to the stored profile cause no save and therefore no event.
                if (newProfile != currentProfile) {
                    save(newProfile)
                }
            } catch (e: RuntimeException) {
                // An exception from one record is logged and the loop carries on with the next
                // record.
                LOG.error("Failed to save or update profile with id = ${kafkaProfile.id}. Skip this record.", e)
            }
        }
    }

    /**
     * A DELETED status publishes ProfileDeletedEvent. Any other status publishes
     * ProfileUpdatedEvent, whose nameChanged is false for a new profile because oldProfile is
     * null.
     */
    private fun fireUpdateEventAfterCommit(savedProfile: Profile, oldProfile: Profile?) {
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                if (savedProfile.status == ProfileStatus.DELETED) {
                    ProfileDeletedEvent(this, savedProfile.id)
                } else {
                    ProfileUpdatedEvent(
                        source = this,
                        profileId = savedProfile.id,
                        oldStatus = oldProfile?.status,
                        newStatus = savedProfile.status,
                        nameChanged = oldProfile != null && oldProfile.fullName != savedProfile.fullName,
                    )
                },
            )
        }
    }

    companion object {
        const val PERSONS_TOPIC: String = "just.persons"

        private val LOG: Logger = LoggerFactory.getLogger(ProfileService::class.java)
    }
}
