/*
 * Turns a sort choice into both a Solr sort string and a Spring Pageable, built from the same
 * field and direction.
 */
package de.braretix.chat.model

import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

enum class ChatCoreSearchSortType(
  private val sortField: String,
  private val defaultDirection: Sort.Direction
) {
  ACTIVITY(ChatCoreSearchFields.MODIFY_DATE, Sort.Direction.DESC);

  /**
   * For ACTIVITY this gives "modify_date desc".
   */
  val solrSortValue get() = "$sortField ${defaultDirection.name.lowercase()}"

  companion object {
    fun Offset.toPageable(sortBy: ChatCoreSearchSortType): Pageable =
      with(Offset) { toPageable(Sort.by(sortBy.defaultDirection, sortBy.sortField)) }
  }
}
