package de.braretix.chat.util

import java.util.stream.Stream
import java.util.stream.StreamSupport

/**
 * Like map, but collects into a set that keeps the encounter order and drops duplicates.
 */
inline fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> = mapTo(LinkedHashSet(), transform)

inline fun <K, V, R> Map<out K, V>.mapToSet(transform: (Map.Entry<K, V>) -> R): Set<R> = mapTo(LinkedHashSet(), transform)

/**
 * reified keeps the type check at runtime. Elements of other types are dropped.
 */
inline fun <reified R> Iterable<*>.filterIsInstanceToSet(): Set<R> = filterIsInstanceTo(LinkedHashSet<R>())

/**
 * Splits the stream lazily into lists of at most [size] elements; the last list may be shorter.
 * Closing the returned stream closes this one.
 */
fun <T> Stream<T>.chunked(size: Int): Stream<List<T>> =
    StreamSupport.stream(iterator().asSequence().chunked(size).asIterable().spliterator(), false)
        .onClose { close() }

/**
 * All elements of the given collections in one set, in order of first appearance.
 */
fun <T> concat(vararg collections: Iterable<T>): Set<T> = collections.flatMapTo(LinkedHashSet()) { it }

/**
 * Gives the same result as concat.
 */
fun <T> union(vararg sets: Iterable<T>): Set<T> = sets.flatMapTo(LinkedHashSet()) { it }

/**
 * Keeps duplicates, unlike flattenValuesToSet.
 */
fun <K, V> Map<K, Iterable<V>>.flattenValues(): List<V> = values.flatten()

fun <K, V> Map<K, Iterable<V>>.flattenValuesToSet(): Set<V> = values.flatMapTo(LinkedHashSet()) { it }

/**
 * Initial capacity for a hash set or map that will hold all elements of the collection without
 * rehashing at the default load factor of 0.75.
 */
fun getDefaultSize(collection: Collection<*>): Int = maxOf(collection.size * 4 / 3 + 1, 16)

/**
 * For example, 30 elements give 30 * 4 / 3 + 1 = 41, and 41 × 0.75 = 30.75 holds all 30. Fewer
 * than 12 elements give the minimum of 16.
 */
val Collection<*>.defaultSize: Int
    /**
     * JvmName prevents the getter from clashing on the JVM with getDefaultSize(Collection).
     */
    @JvmName("defaultSizeOf") get() = getDefaultSize(this)

/**
 * Copy of the map with the entry under [from] moved to the key [to]; an existing entry under [to]
 * is overwritten. Without an entry under [from] the map is copied unchanged.
 */
fun <K, V> mapKey(map: Map<K, V>, from: K, to: K): Map<K, V> =
    LinkedHashMap(map).apply {
        // Without the from != to check, remove would delete the entry that was just put.
        // Containment is checked on the original map, so a key mapped to null still moves.
        if (from in map && from != to) {
            put(to, map.getValue(from))
            remove(from)
        }
    }
