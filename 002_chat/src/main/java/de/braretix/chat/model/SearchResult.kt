/*
 * Holds one search hit converted from the shared search model and lets callers read its id back as
 * a profile id or a chat id, depending on its type.
 */
package de.braretix.chat.model

import java.io.Serializable
import java.util.Date

data class SearchResult(
    var id: String = "",
    var name: String = "",
    var type: de.braretix.search.shared.model.SearchType,
    var chatType: String? = null,
    var modifyDate: Date = Date(),
    var highlightedFields: Map<String, List<String>> = emptyMap()
) : Serializable {
    companion object {
        fun de.braretix.search.shared.model.SearchResult.toSearchResult(): SearchResult {
            return SearchResult(
                id.toCanonicalId(),
                name,
                type,
                additionalFields["CHAT_TYPE"]?.joinToString(" "),
                modifyDate,
                highlightedFields
            )
        }
    }

    /**
     * The id is parsed only when the type matches; for every other type, the result is null.
     */
    val profileId: ProfileId?
        get() = if (type == de.braretix.search.shared.model.SearchType.PROFILE) ProfileId.fromCanonicalId(id) else null
    val chatId: ChatId?
        get() = if (type == de.braretix.search.shared.model.SearchType.CHAT) ChatId.fromCanonicalId(id) else null
}
