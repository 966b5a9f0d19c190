/*
 * Reads and writes settings kept per profile and chat through ChatSettingsRepository, converting
 * between the database and business models. The lookups turn profile IDs into canonical IDs and
 * chat IDs into their raw values. They return either maps keyed by the ID the caller did not fix,
 * or lists. muteChat is the only public method that writes. It loads the stored settings or builds
 * defaults, skips the write when nothing changes, and otherwise saves through save, which
 * publishes ChatSettingsChangedEvent only after the surrounding transaction commits.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.event.ChatSettingsChangedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatSettingsRepository
import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatSettings.Companion.toChatSettings
import de.braretix.chat.persistence.model.DbChatSettings.Companion.toDbChatSettings
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.mapToSet
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Instant

@Service
class ChatSettingsService(
    private val chatSettingsRepository: ChatSettingsRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils
) {
    /**
     * The repository's map is keyed by raw chat ID, so each key is wrapped back into ChatId before
     * the values are converted.
     */
    fun getSettings(profileId: ProfileId, chatIds: Set<ChatId>) =
        chatSettingsRepository.findByProfileIdAndChatIds(profileId.toCanonicalId(), chatIds.map { chatId -> chatId.value }).mapKeys { ChatId(it.key) }
            .mapValues { it.value.toChatSettings() }

    /**
     * Mirrors getSettings with the roles swapped: keys come back as canonical profile IDs and are
     * rebuilt with ProfileId.fromCanonicalId.
     */
    fun getSettingsForChat(chatId: ChatId, profileIds: Set<ProfileId>) =
        chatSettingsRepository.findByChatIdAndProfileIds(chatId.value, profileIds.map { profileId -> profileId.toCanonicalId() }).mapKeys { ProfileId.fromCanonicalId(it.key) }
            .mapValues { it.value.toChatSettings() }

    @Transactional
    fun muteChat(chatId: ChatId, profileId: ProfileId, isMuted: Boolean): ChatSettings {
        // With no stored row, the ChatSettings constructor defaults are used, so the first mute or
        // unmute creates the row.
        val currentSettings = findByChatIdAndProfileId(chatId, profileId).orElseGet {
            ChatSettings(
                chatId = chatId,
                profileId = profileId
            )
        }
        // If the flag already matches, nothing is saved and no change event is published.
        if (currentSettings.muted == isMuted) {
            return currentSettings
        }
        val newSettings = currentSettings.copy(
            muted = isMuted
        )
        return save(newSettings)
    }

    fun findByProfileIdsAndChatIds(profileIds: Set<ProfileId>, chatIds: Set<ChatId>): List<ChatSettings> {
        return chatSettingsRepository.findByProfileIdsAndChatIds(
            profileIds.map { profileId -> profileId.toCanonicalId() },
            chatIds.mapToSet { chatId -> chatId.value }
        ).map { dbChatSettings -> dbChatSettings.toChatSettings() }
    }

    fun findUpdatedAndSpecificSettings(profileId: ProfileId, chatIds: Set<ChatId>, updatedSince: Instant): List<ChatSettings> {
        // Rejects the call before querying when there are too many IDs; a set exactly at the limit
        // is allowed.
        if (chatIds.size > MAX_IN_CLAUSE_PARAMS) {
            throw IllegalArgumentException("Got ${chatIds.size} chat IDs, but only $MAX_IN_CLAUSE_PARAMS are allowed in a WHERE-IN-clause")
        }
        return chatSettingsRepository.findByProfileIdAndUpdatedAtGreaterThanOrChatIdIn(
            profileId.toCanonicalId(),
            updatedSince,
            chatIds.map { chatId -> chatId.value }
        ).map { dbChatSettings -> dbChatSettings.toChatSettings() }
    }

    private fun save(chatSettings: ChatSettings): ChatSettings {
        val settings = chatSettingsRepository.save(chatSettings.toDbChatSettings()).toChatSettings()
        // The event is deferred to commit so listeners never react to a change that is later
        // rolled back.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ChatSettingsChangedEvent(
                    this,
                    settings.chatId,
                    settings.profileId
                )
            )
        }
        // Returns the settings converted from the entity the repository saved, not the object that
        // was passed in.
        return settings
    }

    /**
     * Looks up one row by its composite chat and profile key and keeps the result as an Optional
     * of the business model.
     */
    private fun findByChatIdAndProfileId(chatId: ChatId, profileId: ProfileId) =
            chatSettingsRepository.findById(DbChatProfileId(chatId, profileId))
                    .map { chatSettings -> chatSettings.toChatSettings() }
}
