/*
 * Stand-in for the outside library de.braretix.toolbox (not served by any registry): written from
 * its caller (003_api ChatServiceImpl), on Joda-Time.
 */
package de.braretix.toolbox.clock;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;

/**
 * The current time, as Joda dates; a bean, so tests can set another.
 */
public class Clock {

    @Nonnull
    public DateTime now() {
        return DateTime.now();
    }

}
