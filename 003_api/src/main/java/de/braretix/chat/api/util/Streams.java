package de.braretix.chat.api.util;

import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Helpers for streams.
 */
public final class Streams {

    private Streams() {
    }

    /** The elements of the streams, one stream after the other. */
    @SafeVarargs
    @Nonnull
    public static <T> Stream<T> concat(final Stream<? extends T>... streams) {
        // Guava's concat is named in full because this class is also called Streams.
        return com.google.common.collect.Streams.concat(streams);
    }
}
