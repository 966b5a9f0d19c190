/*
 * Spring trigger that starts each run one period after the previous scheduled start, but not
 * before the previous run completed, so an overrunning run gets no catch-up runs.
 */
package de.braretix.chat.util

import java.time.Duration
import java.time.Instant
import org.springframework.scheduling.Trigger
import org.springframework.scheduling.TriggerContext

internal data class PeriodicAndSkipMissedTrigger(val period: Long) : Trigger {

    constructor(period: Duration) : this(period.toMillis())

    // runs one period after the last scheduled start, but never before the last completion
    override fun nextExecution(triggerContext: TriggerContext): Instant? {
        val lastExecution = triggerContext.lastScheduledExecution()
        val lastCompletion = triggerContext.lastCompletion()

        val nextExecution = if (lastExecution != null && lastCompletion != null) {
            // e.g. period 1000, last start 0, completion 2500: next run at 2500, not 1000.
            maxOf(lastExecution.toEpochMilli() + period, lastCompletion.toEpochMilli())
        } else {
            // first run, or no completion yet: run now by the context clock.
            triggerContext.clock.millis()
        }

        return Instant.ofEpochMilli(nextExecution)
    }
}
