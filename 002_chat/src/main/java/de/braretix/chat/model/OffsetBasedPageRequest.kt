/*
 * Adapts a raw offset and limit to Spring Data's Pageable, so reads can start at any row rather
 * than only on page boundaries. Navigation methods return shifted copies.
 */
package de.braretix.chat.model

import java.io.Serializable

import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

data class OffsetBasedPageRequest(
    private val offset: Long = 0,
    private val limit: Int = 100,
    private val sort: Sort = Sort.unsorted(),
) : Pageable, Serializable {
    init {
        require(offset >= 0)
        require(limit >= 0)
    }

    /**
     * Integer division rounds down: offset 250 with limit 100 gives page 2. A limit of 0 passes
     * init but throws ArithmeticException here.
     */
    override fun getPageNumber(): Int = Math.toIntExact(offset / limit)

    override fun getPageSize(): Int = limit

    override fun getOffset(): Long = offset

    override fun getSort(): Sort = sort

    override fun next(): Pageable = copy(offset = offset + limit)

    override fun previousOrFirst(): Pageable = if (hasPrevious()) copy(offset = offset - limit) else first()

    override fun first(): Pageable = copy(offset = 0)

    /**
     * At offset 100 with limit 100 this is false, so previousOrFirst takes first(), which also
     * lands on offset 0.
     */
    override fun hasPrevious(): Boolean = offset > limit

    override fun withPage(pageNumber: Int): Pageable = copy(offset = pageNumber.toLong() * limit)
}
