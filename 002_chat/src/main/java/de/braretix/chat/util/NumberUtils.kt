/*
 * clamps to atMost before converting, so 5_000_000_000L becomes Int.MAX_VALUE.
 */
package de.braretix.chat.util

fun Long.toCoercedInt(atMost: Int = Int.MAX_VALUE): Int {
    return coerceAtMost(atMost.toLong()).toInt()
}
