/*
 * Configures the JCS cache manager once at startup from an optional properties file, then creates
 * CachedResults instances that each read through a named JCS region. Caches created after startup
 * use the configuration loaded here.
 */
package de.braretix.chat.business

import de.braretix.chat.cache.CachedResults
import jakarta.annotation.PostConstruct
import org.apache.commons.jcs3.engine.control.CompositeCacheManager
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import java.io.FileReader
import java.util.Properties

@Service
class CacheService(@Value("\${service.jcsConfig:}") private val jcsConfigPath: String?) {

	@PostConstruct
	fun afterPropertiesSet() {
		val path = this.jcsConfigPath
		if (path.isNullOrBlank()) {
			// if no file is configured, do not attempt to configure anything
			return
		}
		FileReader(path).use {
			Properties().apply {
				load(it)
				// The manager is configured with the properties from the file before any cache
				// region is requested.
				CompositeCacheManager.getUnconfiguredInstance().configure(this)
			}
		}
	}

	fun <K, V> createCache(cacheName: String, loader: (Set<K>) -> Map<K, V>): CachedResults<K, V> {
		return CachedResults(cacheName, loader)
	}
}
