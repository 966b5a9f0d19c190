/*
 * Converts an Offset, which is either page-based or limit-based, into a Spring Pageable or into
 * the limit form.
 */
package de.braretix.chat.model

import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

sealed interface Offset {
    companion object {
        fun Offset.toPageable(sort: Sort = Sort.unsorted()): Pageable = when (this) {
            is PageOffset -> PageRequest.of(page, size, sort)
            is LimitOffset -> OffsetBasedPageRequest(offset, limit, sort)
        }

        /**
         * A page offset becomes its starting row, so page 2 of size 20 gives LimitOffset(40, 20).
         */
        fun Offset.asLimitOffset(): LimitOffset = when (this) {
            is LimitOffset -> this
            is PageOffset -> LimitOffset(page * size, size)
        }
    }
}
