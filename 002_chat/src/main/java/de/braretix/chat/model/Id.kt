/*
 * Defines serializable ids that turn into a canonical "type,value" string and into SearchableId.
 * Parsing an id checks that the type of the created id matches the string's prefix.
 */
package de.braretix.chat.model

import de.braretix.search.shared.model.SearchableId

import java.io.Serializable

sealed interface Id : Serializable {
    val value: Any
    val type: String

    fun toCanonicalId(): String

    fun toSearchableId(): SearchableId = SearchableId(value.toString(), type)

    companion object {
        fun String.hasIdType(type: String) = this.startsWith("$type,")

        // Splitting on commas must give exactly two parts, so values that contain a comma are
        // rejected. For example, "T,42" passes "42" to creator. The result is kept only if its
        // type is "T", and any other outcome throws IllegalArgumentException.
        fun <ID : Id> fromCanonicalId(canonicalId: String, creator: (String) -> ID): ID =
            canonicalId.parseValue()?.let(creator)?.takeIf { canonicalId.hasIdType(it.type) }
                ?: throw IllegalArgumentException("Invalid canonical Id: $canonicalId")

        private fun String.parseValue(): String? = split(",").let { if (it.size == 2) it[1] else null }

        // Only the "CHAT" type is mapped; any other type fails through error().
        fun SearchableId.toId(): Id = when (type) {
            "CHAT" -> ChatId.fromCanonicalIdOrUuid(value)
            else -> error("Unsupported Id type $type")
        }
    }
}
