/*
 * Creates four SolrJ clients, one for each pairing of the leader or follower URL with the core
 * "chat" or "common". All four share the same username, password and SSL bundles, and each is
 * exposed as a bean that Spring closes with the context.
 */
package de.braretix.chat.config

import de.braretix.search.shared.config.EnabledSolrIndexHandler
import org.apache.solr.client.solrj.SolrClient
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.ssl.SslBundles
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Bean

/**
 * Active unless just.ssl.enabled is explicitly false, so SSL is the default; the clients trust
 * the "just" SSL bundle.
 */
@Configuration
@EnabledSolrIndexHandler
@ConditionalOnProperty(name = ["just.ssl.enabled"], havingValue = "true", matchIfMissing = true)
class SolrConfigurationWithSsl(
    @Value("\${just.search.leader.url}") solrLeaderUrl: String,
    @Value("\${just.search.follower.url}") solrFollowerUrl: String,
    @Value("\${just.solr.username}") username: String,
    @Value("\${just.solr.password}") password: String,
    sslBundles: SslBundles,
) {
    /**
     * The clients are built once, while the constructor runs. Each bean method therefore returns
     * the same instance every time it is called. Leader and follower clients of one core differ
     * only in their base URL.
     */
    private val chatCoreLeaderSolrClient: SolrClient =
        buildSolrClientWithSsl(solrLeaderUrl, "chat", username, password, sslBundles)
    private val chatCoreFollowerSolrClient: SolrClient =
        buildSolrClientWithSsl(solrFollowerUrl, "chat", username, password, sslBundles)
    /**
     * The "common" core uses the same leader and follower URLs as the chat core; only the core
     * name passed to the builder differs.
     */
    private val commonCoreLeaderSolrClient: SolrClient =
        buildSolrClientWithSsl(solrLeaderUrl, "common", username, password, sslBundles)
    private val commonCoreFollowerSolrClient: SolrClient =
        buildSolrClientWithSsl(solrFollowerUrl, "common", username, password, sslBundles)

    /**
     * destroyMethod makes Spring call close on this client at shutdown, as it does for the other
     * three beans.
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
