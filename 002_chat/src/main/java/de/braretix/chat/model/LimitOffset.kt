/*
 * An offset given as a start position and a limit. The Int constructor widens the offset to Long.
 */
package de.braretix.chat.model

data class LimitOffset(val offset: Long = 0, val limit: Int) : Offset {
    constructor(offset: Int, limit: Int) : this(offset.toLong(), limit)
}
