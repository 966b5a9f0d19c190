/*
 * Builds four Solr clients and exposes each as a bean: the "chat" and "common" cores, each on a
 * leader and a follower URL, all with one shared username and password. Active only when
 * just.ssl.enabled is explicitly "false"; a missing property leaves it off.
 */
package de.braretix.chat.config

import de.braretix.search.shared.config.EnabledSolrIndexHandler
import org.apache.solr.client.solrj.SolrClient
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@EnabledSolrIndexHandler
@ConditionalOnProperty(name = ["just.ssl.enabled"], havingValue = "false", matchIfMissing = false)
class SolrConfigurationWithoutSsl(
    @Value("\${just.search.leader.url}") solrLeaderUrl: String,
    @Value("\${just.search.follower.url}") solrFollowerUrl: String,
    @Value("\${just.solr.username}") username: String,
    @Value("\${just.solr.password}") password: String,
) {
    private val chatCoreLeaderSolrClient: SolrClient
    private val chatCoreFollowerSolrClient: SolrClient
    private val commonCoreLeaderSolrClient: SolrClient
    private val commonCoreFollowerSolrClient: SolrClient

    /**
     * The clients are created once at construction, so each bean method below returns the same
     * instance on every call.
     */
    init {
        // The four calls differ only in URL and in the core name passed as second argument.
        chatCoreLeaderSolrClient = buildSolrClient(solrLeaderUrl, "chat", username, password)
        chatCoreFollowerSolrClient = buildSolrClient(solrFollowerUrl, "chat", username, password)
        commonCoreLeaderSolrClient = buildSolrClient(solrLeaderUrl, "common", username, password)
        commonCoreFollowerSolrClient = buildSolrClient(solrFollowerUrl, "common", username, password)
    }

    /**
     * Spring calls close on each client when the context shuts down.
     */
    @Bean(destroyMethod = "close")
    fun chatCoreLeaderSolrClient(): SolrClient = chatCoreLeaderSolrClient

    @Bean(destroyMethod = "close")
    fun chatCoreFollowerSolrClient(): SolrClient = chatCoreFollowerSolrClient

    @Bean(destroyMethod = "close")
    fun commonCoreLeaderSolrClient(): SolrClient = commonCoreLeaderSolrClient

    @Bean(destroyMethod = "close")
    fun commonCoreFollowerSolrClient(): SolrClient = commonCoreFollowerSolrClient
}
