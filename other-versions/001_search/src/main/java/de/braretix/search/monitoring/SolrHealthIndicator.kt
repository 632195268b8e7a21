/*
 * Reports Solr health by pinging each configured client in turn and recording one detail entry per
 * collection id with its base URL and outcome. A single local status starts UP and turns DOWN on
 * the first failed or non-zero ping, so the builder ends with DOWN if any client failed. With an
 * empty client map, the builder status is never set here.
 */
package de.braretix.search.monitoring

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.stereotype.Service

@Service
class SolrHealthIndicator(
    private val solrClients: Map<String, SolrClient>
) : AbstractHealthIndicator("Solr ping health check failed") {

    override fun doHealthCheck(builder: Health.Builder) {
        var collectionStatus: Status = Status.UP
        solrClients.forEach { (collectionId, solrClient) ->
            val baseUrl = when (solrClient) {
                is HttpJdkSolrClient -> solrClient.baseURL
                else -> "unknown"
            }

            try {
                val pingResponse = solrClient.ping()
                // A ping status of 0 is success; any other value marks both this collection and
                // the overall result down.
                val solrClientStatus = if (pingResponse.status == 0) {
                    Status.UP
                } else {
                    collectionStatus = Status.DOWN
                    Status.DOWN
                }

                builder.withDetail(
                    collectionId, mapOf(
                    "baseUrl" to baseUrl,
                    "status" to solrClientStatus.code,
                    "responseStatus" to pingResponse.status
                )
                )
            } catch (exception: Exception) {
                // Failures are caught per client, so the remaining collections are still checked
                // and listed.
                collectionStatus = Status.DOWN
                builder.withDetail(
                    collectionId, mapOf(
                    "baseUrl" to baseUrl,
                    "status" to Status.DOWN.code,
                    "error" to exception.message,
                )
                )
            }
            // The overall status is set once per client; once a client is down it stays DOWN, so
            // the aggregate is the worst status of all clients.
            builder.status(collectionStatus)
        }
    }
}
