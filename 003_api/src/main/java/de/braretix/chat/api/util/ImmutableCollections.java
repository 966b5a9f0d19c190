/*
 * Merges any number of maps into one Guava immutable map. A duplicate key keeps the value from the
 * earliest map that holds it.
 */
package de.braretix.chat.api.util;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class ImmutableCollections {
    private ImmutableCollections() {
    }

    @SafeVarargs
    @Nonnull
    public static <K, V> ImmutableMap<K, V> merge(final Map<K, V>... maps) {
        // Example: merge({a=1}, {a=2, b=3}) gives {a=1, b=3}, and with no maps the result is
        // empty.
        return Stream.of(maps)
                .flatMap(m -> m.entrySet().stream())
                .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue, first()));
    }

    @Nonnull
    private static <V> BinaryOperator<V> first() {
        // Keeping v1 keeps the value met first in stream order, which follows the order of the
        // arguments.
        return (v1, v2) -> v1;
    }
}
