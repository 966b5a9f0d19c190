/*
 * Mirrors four ZooKeeper nodes in local Curator NodeCaches, each started as the service is built,
 * and decodes their UTF-8 contents into typed settings, with fallbacks when a node holds no data.
 * Callers read values on demand through the getters. Code that must react to changes registers a
 * NodeCacheListener on the cleanup, mail-cron or max-file-size cache. The license cache instead
 * publishes a JustLicenseChangedEvent through Spring's event publisher whenever its listener
 * fires.
 */
package de.braretix.chat.business

import com.google.common.base.Charsets
import de.braretix.chat.business.model.event.JustLicenseChangedEvent
import java.time.Duration
import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.recipes.cache.NodeCache
import org.apache.curator.framework.recipes.cache.NodeCacheListener
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.util.unit.DataSize

@Service
class ConfigService(
        zookeeperClient: CuratorFramework,
        @Suppress("SpringJavaInjectionPointsAutowiringInspection")
        private val applicationEventPublisher: ApplicationEventPublisher,
) {
    private val chatCleanupAfterExpressionCache = NodeCache(zookeeperClient, CHAT_CLEANUP_AFTER_EXPRESSION_PATH).apply {
        start()
    }
    private val mailCronExpressionCache = NodeCache(zookeeperClient, MAIL_CRON_EXPRESSION_PATH).apply {
        start()
    }
    private val maxDriveFileSizeCache = NodeCache(zookeeperClient, MAX_DRIVE_FILE_SIZE_PATH).apply {
        start()
    }
    private val justLicenseCache = NodeCache(zookeeperClient, JUST_LICENSE_PATH).apply {
        start()
        listenable.addListener(NodeCacheListener {
            applicationEventPublisher.publishEvent(JustLicenseChangedEvent(this@ConfigService))
        })
    }

    /**
     * Node content is read as a whole number of days, e.g. "30" gives 30 days. A missing node
     * gives the 90-day default, and non-numeric content throws NumberFormatException from toLong.
     */
    fun chatCleanupAfterExpression() : Duration {
        return chatCleanupAfterExpressionCache.getString()?.let { Duration.ofDays(it.toLong()) } ?: DEFAULT_CLEANUP_AFTER
    }

    fun addChatCleanupAfterExpressionListener(listener: NodeCacheListener) {
        chatCleanupAfterExpressionCache.listenable.addListener(listener)
    }

    fun mailCronExpression() : String? {
        return mailCronExpressionCache.getString()
    }

    fun addMailCronExpressionListener(listener: NodeCacheListener) {
        mailCronExpressionCache.listenable.addListener(listener)
    }

    /**
     * Content goes through Spring's DataSize.parse, e.g. "10MB" gives 10 megabytes and a bare
     * number counts as bytes. A missing node yields 250 MB.
     */
    fun maxDriveFileSize() : DataSize {
        return maxDriveFileSizeCache.getString()?.let { DataSize.parse(it) } ?: DEFAULT_MAX_DRIVE_FILE_SIZE
    }

    fun addMaxDriveFileSizeListener(listener: NodeCacheListener) {
        maxDriveFileSizeCache.listenable.addListener(listener)
    }

    fun justLicense() : String? {
        return justLicenseCache.getString()
    }

    /**
     * Null whenever the cache has no data, which is what drives the typed getters to their
     * defaults.
     */
    private fun NodeCache.getString(): String? = currentData?.data?.let { String(it, Charsets.UTF_8) }

    companion object {
        private const val MAIL_CRON_EXPRESSION_PATH = "/just/chat/mailCron"
        private const val CHAT_CLEANUP_AFTER_EXPRESSION_PATH = "/just/chat/cleanupAfter"
        private const val MAX_DRIVE_FILE_SIZE_PATH = "/just/config/common/drive/upload/uploadMaxFileSize"
        private const val JUST_LICENSE_PATH = "/just/license"

        private val DEFAULT_MAX_DRIVE_FILE_SIZE = DataSize.ofMegabytes(250)
        private val DEFAULT_CLEANUP_AFTER: Duration = Duration.ofDays(90)
    }
}
