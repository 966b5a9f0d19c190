/*
 * Base for ids holding a Long value. Parsing reuses Id.fromCanonicalId and converts the value text
 * with toLong, which throws on non-numeric input.
 */
package de.braretix.chat.model

sealed class LongId : AnyId() {
    abstract override val value: Long

    companion object {
        fun <ID : LongId> fromCanonicalId(
            canonicalId: String,
            creator: (Long) -> ID,
        ) =
            Id.fromCanonicalId<ID>(canonicalId) { value -> creator(value.toLong()) }
    }
}
