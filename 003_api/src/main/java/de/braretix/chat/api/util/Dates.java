/*
 * Substitutes one shared DateTime at millisecond 0 of the Unix epoch for a missing date, so
 * callers always get a non-null value.
 */
package de.braretix.chat.api.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public final class Dates {
    private static final DateTime DATE_EPOCH = new DateTime(0);

    private Dates() {
    }

    @Nonnull
    public static DateTime orEpoch(@Nullable final DateTime d) {
        return d != null ? d : DATE_EPOCH;
    }
}
