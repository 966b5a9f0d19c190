/*
 * Registers two named Caffeine caches with Spring's cache abstraction, each expiring a fixed time
 * after an entry is written. The user-group cache only gets room for entries when the
 * service.single-server property is true, and that property defaults to false.
 */
package de.braretix.chat.config

import com.github.benmanes.caffeine.cache.Caffeine
import org.springframework.beans.factory.annotation.Value
import org.springframework.cache.annotation.EnableCaching
import org.springframework.cache.caffeine.CaffeineCache
import org.springframework.cache.support.SimpleCacheManager
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

@EnableCaching
@Configuration
public open class CacheConfig {
    @Bean
    public open fun cacheManager(@Value("\${service.single-server:false}") singleServer: Boolean): SimpleCacheManager {
        val cacheManager = SimpleCacheManager()
        cacheManager.setCaches(
            listOf(
                buildCache(USE_CHAT_APP_CACHE, 5.minutes, 10_000),
                buildCache(USER_GROUP_CACHE, 2.hours, if (singleServer) 10_000 else 0)
            )
        )
        return cacheManager
    }

    private fun buildCache(name: String, duration: Duration, maxSize: Long): CaffeineCache {
        return CaffeineCache(
            name,
            Caffeine
                .newBuilder()
                .expireAfterWrite(duration.inWholeSeconds, TimeUnit.SECONDS)
                .maximumSize(maxSize)
                .build(),
        )
    }

    public companion object {
        /**
         * Cache annotations that refer to these caches must use these exact names.
         */
        public const val USE_CHAT_APP_CACHE: String = "useChatApp"
        public const val USER_GROUP_CACHE: String = "userGroup"
    }
}
