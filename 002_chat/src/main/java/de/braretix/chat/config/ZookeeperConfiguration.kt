/*
 * Provides one Curator client for the configured ZooKeeper connect string, already started and
 * closed with the context. Failed connection attempts are retried with exponential backoff.
 */
package de.braretix.chat.config

import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.ExponentialBackoffRetry
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The ZooKeeper client behind ConfigService's node caches; started here and closed with the
 * context.
 */
@Configuration
class ZookeeperConfiguration {

    /**
     * start() runs before the bean is handed out, because Curator requires it before any use.
     */
    @Bean(destroyMethod = "close")
    fun zookeeperClient(@Value("\${just.zookeeper.connect-string}") connectString: String): CuratorFramework =
        CuratorFrameworkFactory.newClient(connectString, ExponentialBackoffRetry(BASE_SLEEP_MILLIS, MAX_RETRIES))
            .apply { start() }

    companion object {
        /**
         * Curator waits randomized multiples of this 1000 ms base, growing with each of up to 3
         * retries.
         */
        private const val BASE_SLEEP_MILLIS = 1000
        private const val MAX_RETRIES = 3
    }
}
