/*
 * Maps each sort choice to a Solr field and a fixed direction, producing either a Solr sort string
 * or a Spring Pageable.
 */
package de.braretix.chat.model

import java.util.Locale
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

enum class CommonCoreSearchSortType(private val sortField: String, private val defaultDirection: Sort.Direction) {
    RELEVANCE(CommonCoreSearchFields.SCORE, Sort.Direction.DESC),
    ACTIVITY(CommonCoreSearchFields.MODIFY_DATE, Sort.Direction.DESC),
    ALPHABETICAL(CommonCoreSearchFields.NAME_SORT, Sort.Direction.ASC);

    val solrSortValue: String
        get() = "$sortField ${defaultDirection.name.lowercase(Locale.ROOT)}"

    companion object {
        /**
         * Extension on Offset that passes a single-field sort on to the toPageable in Offset's
         * companion.
         */
        fun Offset.toPageable(sortBy: CommonCoreSearchSortType): Pageable =
            with(Offset) { toPageable(Sort.by(sortBy.defaultDirection, sortBy.sortField)) }
    }
}
