/*
 * Reports health by sending a zero-row match-all query to each configured Solr client and
 * recording details under that client's map key. A client that throws or answers with a nonzero
 * status turns the overall result DOWN.
 */
package de.braretix.chat.search

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.apache.solr.common.params.ModifiableSolrParams
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.stereotype.Service

@Service
class SolrHealthIndicator(
    private val solrClients: Map<String, SolrClient>
) : AbstractHealthIndicator("Solr query health check failed") {
    override fun doHealthCheck(builder: Health.Builder) {
        var status = Status.UP
        for ((key, solrClient) in solrClients) {
            // Only the JDK HTTP client exposes a base URL here, so other client types report
            // "unknown".
            val baseUrl = if (solrClient is HttpJdkSolrClient) {
                solrClient.baseURL
            } else {
                "unknown"
            }

            try {
                // Setting rows to 0 asks only for a hit count, so the probe fetches no documents.
                val solrQuery = ModifiableSolrParams().set("q", "*:*").set("rows", 0)
                val response = solrClient.query(solrQuery)
                // A response status of 0 means success. Any other value downgrades both this
                // client and the overall status.
                val clientStatus = if (response.status == 0) Status.UP else {
                    status = Status.DOWN
                    Status.DOWN
                }
                builder.withDetail(
                    key,
                    mapOf(
                        "baseUrl" to baseUrl,
                        "status" to clientStatus.code,
                        "responseStatus" to response.status
                    )
                )
            } catch (e: Exception) {
                status = Status.DOWN
                builder.withDetail(
                    key,
                    mapOf(
                        "baseUrl" to baseUrl,
                        "status" to Status.DOWN.code,
                        "error" to e.message
                    )
                )
            }

            // Once status becomes DOWN it never goes back to UP, so each call reflects every
            // client checked so far.
            builder.status(status)
        }
    }
}
