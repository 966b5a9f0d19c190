/*
 * Runs on a fixed five-minute rate inside one transaction. One clock reading selects the expired
 * pins and also stamps their deletedAt. The saved pins then give the set of affected chats, whose
 * pins are fetched from ChatService in a single call and sent out as one event per chat.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.event.MessageUnpinnedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.persistence.PinnedChatMessageRepository
import de.braretix.chat.util.mapToSet
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Clock
import java.util.concurrent.TimeUnit

/**
 * Periodically marks expired pins as deleted and publishes a
 * [MessageUnpinnedEvent] for every affected chat.
 */
@Service
class PinnedChatMessageCleanupService(
    private val pinnedChatMessageRepository: PinnedChatMessageRepository,
    private val chatService: ChatService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val clock: Clock,
) {
    @Scheduled(fixedRate = 5, timeUnit = TimeUnit.MINUTES)
    @Transactional
    fun cleanupExpiredPinnedMessages() {
        // The same instant is the expiry cutoff and the deletedAt value. A pin expiring exactly at
        // now still matches, because the query uses LessThanEqual, and it gets stamped with that
        // same time.
        val now = clock.instant()
        val expiredPins = pinnedChatMessageRepository.findAllByDeletedAtIsNullAndExpiresAtLessThanEqual(now)
        // When nothing has expired, it returns early and skips the save, the chat lookup, the
        // events and the log line.
        if (expiredPins.isEmpty()) {
            return
        }
        expiredPins.forEach { it.deletedAt = now }
        pinnedChatMessageRepository.saveAll(expiredPins)

        // Notify each affected chat with the pins that are still active
        val chatIds = expiredPins.mapToSet { ChatId(it.chatId) }
        // The chat ids form a set, so three expired pins in one chat give one lookup key and one
        // event. A chat missing from the returned map gets an empty list.
        val pinnedMessagesByChatId = chatService.getPinnedMessages(chatIds)
        chatIds.forEach { chatId ->
            applicationEventPublisher.publishEvent(
                MessageUnpinnedEvent(
                    source = this,
                    chatId = chatId,
                    pinnedMessages = pinnedMessagesByChatId[chatId] ?: emptyList(),
                ),
            )
        }

        // The count logged is the number of pins, not the number of chats notified.
        LOG.info("Marked {} expired pins as deleted", expiredPins.size)
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(PinnedChatMessageCleanupService::class.java)
    }
}
