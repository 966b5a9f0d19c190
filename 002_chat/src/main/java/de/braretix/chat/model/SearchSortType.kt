package de.braretix.chat.model

import de.braretix.search.shared.model.SortBy
import de.braretix.search.shared.model.SortDirection
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

enum class SearchSortType(
    val sortBy: SortBy,
    val sortDirection: SortDirection,
) {
    RELEVANCE(SortBy.SCORE, SortDirection.DESC),
    ACTIVITY(SortBy.MODIFY_DATE, SortDirection.DESC),
    ALPHABETICAL(SortBy.NAME, SortDirection.ASC),

    ;

    companion object {
        /**
         * Only DESC maps to descending; any other direction sorts ascending. The sort is by the
         * SortBy constant's name.
         */
        fun Offset.toPageable(sort: SearchSortType): Pageable {
            val direction = if (SortDirection.DESC == sort.sortDirection) Sort.Direction.DESC else Sort.Direction.ASC
            return with(Offset) { toPageable(Sort.by(direction, sort.sortBy.name)) }
        }
    }
}
