/*
 * shorthands for building sorts, and a mapper for page content that keeps the original pageable.
 */
package de.braretix.chat.util

import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.Sort

fun sortAsc(vararg properties: String): Sort = Sort.by(Sort.Direction.ASC, *properties)
fun sortDesc(vararg properties: String): Sort = Sort.by(Sort.Direction.DESC, *properties)

fun <T : Any, R : Any> Page<T>.mapContent(transform: (Iterable<T>) -> List<R>): Page<R> {
    // totalElements is carried over unchanged, even if transform drops items.
    return PageImpl(transform(this), this.pageable, this.totalElements)
}
