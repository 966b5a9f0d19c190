package de.braretix.chat.mobile.service

import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.mobile.model.MobileScheduledPushNotification
import de.braretix.chat.mobile.persistence.MobileScheduledPushNotificationRepository
import de.braretix.chat.mobile.util.toJunoPushNotification
import de.braretix.chat.mobile.util.toPushNotificationResults
import de.braretix.chat.model.ChatProfileId
import de.braretix.pushnotification.client.model.PushNotificationResult
import java.time.Clock
import java.time.Duration
import java.time.Instant
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.scheduling.TaskScheduler

/**
 * Sends push notifications of one channel (APNs or FCM) through Juno. Notifications are queued in
 * the [scheduledPushNotificationRepository] and sent on the channel's own [taskScheduler]; failed
 * ones are sent again later, tokens Juno reports as invalid are deleted.
 */
class MobilePushNotificationSendService(
    private val mobilePushTokenService: MobilePushTokenService,
    private val chatReadDateService: ChatReadDateService,
    private val junoRestClientService: JunoRestClientService,
    private val taskScheduler: TaskScheduler,
    private val scheduledPushNotificationRepository: MobileScheduledPushNotificationRepository,
    private val clock: Clock,
) {
    /**
     * Queues the notifications for immediate sending; returns without waiting for Juno.
     */
    fun sendAll(pushNotifications: List<MobilePushNotification>) {
        // Returns early, so an empty call neither takes a clock reading nor schedules a task.
        if (pushNotifications.isEmpty()) {
            return
        }
        val now = clock.instant()
        scheduledPushNotificationRepository.saveAll(
            pushNotifications.map { MobileScheduledPushNotification(it, entryTime = now, scheduledTime = now) }
        )
        // Concurrent calls each schedule a run. The first run may take every due notification, and
        // the later ones then find nothing, because removeDue removes under a lock.
        scheduleSendDue(now)
    }

    /**
     * Sends the notifications through Juno in one request and sorts them by the result Juno
     * reports for each. A failed request (including a refused license) counts as failed for all.
     */
    fun sendPushNotifications(scheduledPushNotifications: List<MobileScheduledPushNotification>): SendResult {
        // Runs before every attempt, retries included, so a message read in the meantime is sent
        // only as a chat update.
        val prepared = prepareApnsPushNotifications(scheduledPushNotifications)
        // Any exception, from the network or from Juno, marks the whole batch as failed, so all of
        // it is retried.
        val results = try {
            junoRestClientService.sendPushNotifications(prepared.map { it.pushNotification.toJunoPushNotification() }).results
        } catch (e: Exception) {
            LOG.warn("Sending ${prepared.size} push notifications failed: ${e.message}")
            prepared.map { it.pushNotification.id }.toPushNotificationResults(PushNotificationResult.FAILED).results
        }
        // A notification missing from Juno's results counts as failed and is retried.
        val byResult = prepared.groupBy { results[it.id] ?: PushNotificationResult.FAILED }
        return SendResult(
            sent = byResult[PushNotificationResult.SUCCESS].orEmpty(),
            invalidToken = byResult[PushNotificationResult.INVALID_TOKEN].orEmpty(),
            failed = byResult[PushNotificationResult.FAILED].orEmpty(),
        )
    }

    /**
     * A new message that the recipient has read since it was queued (e.g. before a retry) is only
     * sent as a chat update, so no alert is shown for it any more. Other notifications pass
     * unchanged, in the same order.
     */
    fun prepareApnsPushNotifications(
        scheduledPushNotifications: List<MobileScheduledPushNotification>,
    ): List<MobileScheduledPushNotification> {
        // One read-date lookup per distinct chat and profile pair. A missing read date counts as
        // EPOCH, meaning nothing has been read, so the alert stays.
        val readDates = scheduledPushNotifications
            .mapNotNull { (it.pushNotification as? MobilePushNotification.ApnsNewChatMessage)?.chatProfileId }
            .distinct()
            .associateWith { chatReadDateService.getReadDate(it.profileId, it.chatId) ?: Instant.EPOCH }
        return scheduledPushNotifications.map { scheduled ->
            val pushNotification = scheduled.pushNotification
            // A message dated at or before the read date counts as read.
            if (pushNotification is MobilePushNotification.ApnsNewChatMessage &&
                !pushNotification.chatMessageDate.isAfter(readDates.getValue(pushNotification.chatProfileId))
            ) {
                scheduled.withPushNotification(pushNotification.toChatUpdate())
            } else {
                scheduled
            }
        }
    }

    private fun scheduleSendDue(at: Instant) {
        taskScheduler.schedule(::sendDue, at)
    }

    private fun sendDue() {
        try {
            val due = scheduledPushNotificationRepository.removeDue(clock.instant())
            // At most 500 notifications per Juno request; for example, 1,200 due notifications
            // give requests of 500, 500 and 200.
            due.chunked(MAX_BATCH_SIZE).forEach { batch ->
                val sendResult = sendPushNotifications(batch)
                if (sendResult.invalidToken.isNotEmpty()) {
                    // Notifications with an invalid token are neither retried nor queued again;
                    // only their tokens are deleted.
                    mobilePushTokenService.deletePushTokens(sendResult.invalidToken.map { it.pushTokenId })
                }
                retry(sendResult.failed)
            }
        } catch (e: Exception) {
            // Logged and swallowed, so a failing run does not propagate into the TaskScheduler.
            LOG.error("Error sending push notifications", e)
        }
    }

    /**
     * Queues failed notifications again with a doubling delay; after [MAX_RETRIES] retries they
     * are dropped.
     */
    private fun retry(failed: List<MobileScheduledPushNotification>) {
        // Notifications whose retryCount has reached MAX_RETRIES are dropped instead of being
        // queued again.
        val (toRetry, toDrop) = failed.partition { it.retryCount < MAX_RETRIES }
        if (toDrop.isNotEmpty()) {
            LOG.warn("Dropping ${toDrop.size} push notifications after $MAX_RETRIES retries")
        }
        if (toRetry.isEmpty()) {
            return
        }
        val now = clock.instant()
        // The delay is RETRY_DELAY × 2^retryCount: 30 s, 60 s and 120 s for counts 0, 1 and 2.
        val retries = toRetry.map { it.retry(now.plus(RETRY_DELAY.multipliedBy(1L shl it.retryCount))) }
        scheduledPushNotificationRepository.saveAll(retries)
        // One task per distinct time; each run sends everything due by then, so retries at the
        // same time share one run.
        retries.map { it.scheduledTime }.distinct().forEach(::scheduleSendDue)
    }

    /**
     * The outcome of one send: notifications Juno accepted, whose token is no longer valid, and
     * that failed and may be sent again.
     */
    data class SendResult(
        val sent: List<MobileScheduledPushNotification>,
        val invalidToken: List<MobileScheduledPushNotification>,
        val failed: List<MobileScheduledPushNotification>,
    )

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(MobilePushNotificationSendService::class.java)

        /**
         * The maximum number of notifications per Juno request.
         */
        private const val MAX_BATCH_SIZE = 500
        private const val MAX_RETRIES = 3
        /**
         * The delay before the first retry, doubled for each later one.
         */
        private val RETRY_DELAY: Duration = Duration.ofSeconds(30)
    }
}
