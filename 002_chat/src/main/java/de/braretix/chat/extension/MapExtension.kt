/*
 * Drops entries whose value is null and casts the result to a map type with non-null values.
 */
package de.braretix.chat.extension

@Suppress("UNCHECKED_CAST")
fun <K, V> Map<K, V?>.filterNullValues(): Map<K, V> {
    return filterValues { it != null } as Map<K, V>
}
