/*
 * Sorts two collections into added, removed, modified and unmodified elements. Elements are
 * matched by the key from getId, and matched pairs are compared by getContent. Each result is
 * built lazily from maps keyed by id. With the defaults, each element is its own key and content.
 */
package de.braretix.chat.model

data class Diff<T : Any>(
  val from: Collection<T>,
  val to: Collection<T>,
  private val getId: T.() -> Any = { this },
  private val getContent: T.() -> Any = { this }
) {
  val added: Collection<T> by lazy {
    toMap.filterKeys { !fromMap.containsKey(it) }.values
  }

  val removed: Collection<T> by lazy {
    fromMap.filterKeys { !toMap.containsKey(it) }.values
  }

  // Holds the "to" version of each element whose id appears on both sides but whose content
  // differs.
  val modified: Collection<T> by lazy {
    intersectionMap.mapNotNull {
      if (isModified(it)) {
        it.value
      } else {
        null
      }
    }
  }

  val unmodified: Collection<T> by lazy {
    intersectionMap.mapNotNull {
      if (isModified(it)) {
        null
      } else {
        it.value
      }
    }
  }

  val hasChanges: Boolean by lazy {
    added.isNotEmpty() || removed.isNotEmpty() || modified.isNotEmpty()
  }

  // associateBy keeps the last element for each id, so duplicate ids within one side collapse into
  // one entry.
  private val fromMap: Map<Any, T> by lazy {
    from.associateBy(getId)
  }

  private val toMap: Map<Any, T> by lazy {
    to.associateBy(getId)
  }

  private val intersectionMap: Map<Any, T> by lazy {
    toMap.filterKeys { fromMap.containsKey(it) }
  }

  // Compares the content of an entry in "to" with the entry of the same id in "from"
  private fun isModified(entry: Map.Entry<Any, T>) =
    getContent(entry.value) != fromMap[entry.key]?.let(getContent)

  companion object {
    fun <T : Any> noChanges(unchanged: Collection<T>) = Diff(
      from = unchanged,
      to = unchanged
    )
  }
}
