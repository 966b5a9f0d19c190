package de.braretix.chat.mobile.persistence

import de.braretix.chat.mobile.model.MobileScheduledPushNotification
import java.time.Instant
import java.util.PriorityQueue

/**
 * In-memory queue of push notifications waiting to be sent, ordered by their scheduled time. One
 * instance per send service; the queue is lost on restart. Safe for use from several threads.
 */
class MobileScheduledPushNotificationRepository {
    /**
     * Ordered only by scheduledTime; notifications with equal times come out in no fixed order.
     */
    private val queue = PriorityQueue<MobileScheduledPushNotification>(compareBy { it.scheduledTime })

    @Synchronized
    fun saveAll(scheduledPushNotifications: Collection<MobileScheduledPushNotification>) {
        queue.addAll(scheduledPushNotifications)
    }

    /**
     * Removes and returns every notification scheduled at or before [now], earliest first.
     */
    @Synchronized
    fun removeDue(now: Instant): List<MobileScheduledPushNotification> {
        val due = mutableListOf<MobileScheduledPushNotification>()
        // A null peek on an empty queue also compares unequal to false and ends the loop. Since
        // the head is the earliest entry, stopping at the first one after now leaves only later
        // ones behind.
        while (queue.peek()?.scheduledTime?.isAfter(now) == false) {
            due.add(queue.poll())
        }
        return due
    }
}
