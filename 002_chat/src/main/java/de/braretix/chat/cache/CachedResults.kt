/*
 * Read-through cache over one named JCS region: get returns the entries already stored and asks
 * the loader only for the missing keys, in one batch, storing what it returns.
 */
package de.braretix.chat.cache

import de.braretix.chat.extension.filterNullValues
import org.apache.commons.jcs3.JCS
import org.apache.commons.jcs3.access.CacheAccess
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CachedResults<K, V>(private val cacheName: String, private val loader: (Set<K>) -> Map<K, V>) {
	companion object {
		private val LOG: Logger = LoggerFactory.getLogger(CachedResults::class.java)
	}

	private val cache: CacheAccess<K, V> = JCS.getInstance(this.cacheName)

	fun get(keys: Set<K>): Map<K, V> {
		val cached = keys.associateWith {
			this.cache.get(it)
		}.filterNullValues()
		if (cached.size == keys.size) {
			if (LOG.isDebugEnabled) {
				LOG.debug("Cache '$cacheName' has a full hit for $keys")
			}
			return cached
		}
		val keysToLoad = keys.filterNot(cached::containsKey).toSet()
		// Example: for keys {1,2,3} with only 1 cached, the loader is called with {2,3}; keys it
		// omits are neither returned nor cached, so they are requested again on the next get.
		val loaded = loader(keysToLoad)
		loaded.forEach(this.cache::put)
		return loaded + cached
	}

	operator fun get(key: K): V? = get(setOf(key))[key]

	fun invalidateKeys(keys: Set<K>) {
		keys.forEach(this.cache::remove)
	}

	fun invalidateAll() = this.cache.clear()
}
