/*
 * Delegates the zone to the wrapped clock and cuts each instant to whole milliseconds, so
 * 12:00:00.123456789 becomes 12:00:00.123.
 */
package de.braretix.chat.config

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * A wrapper around a [Clock] that truncates all instants to milliseconds.
 */
public class ClockWithMillisecondPrecision(
    public val clock: Clock = Clock.systemUTC()
) : Clock() {
    override fun getZone(): ZoneId {
        return clock.zone
    }

    override fun instant(): Instant {
        return clock.instant().truncatedTo(ChronoUnit.MILLIS)
    }

    override fun withZone(zone: ZoneId): Clock {
        // Wraps the rezoned clock again, so the truncation still applies after a zone change.
        return ClockWithMillisecondPrecision(clock.withZone(zone))
    }
}
