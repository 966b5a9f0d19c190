/*
 * Common shape of search hits; being sealed, its implementations must share this module and
 * package.
 */
package de.braretix.chat.application.model

import de.braretix.chat.model.SearchType

sealed interface SearchResultDto<ID, SOURCE> {
    val id: ID
    val name: String
    val type: SearchType
    val source: SOURCE
    val highlightedFields: Map<String, List<String>>
}
