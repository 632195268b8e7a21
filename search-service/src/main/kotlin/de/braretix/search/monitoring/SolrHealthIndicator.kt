/*
 * Checks Solr health by sending a match-all query that asks for zero rows through every injected
 * Solr client, and records one detail entry per client under its map key. The overall status
 * starts UP and turns DOWN for good once any client throws or answers with a non-zero response
 * status. An empty client map leaves the builder status unset.
 */
package de.braretix.search.monitoring

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.apache.solr.common.params.ModifiableSolrParams
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.stereotype.Service

@Service
class SolrHealthIndicator(
    private val solrClients: Map<String, SolrClient>,
) : AbstractHealthIndicator("Solr query health check failed") {
    override fun doHealthCheck(builder: Health.Builder) {
        var status = Status.UP

        solrClients.forEach { (key, solrClient) ->
            val baseUrl =
                when (solrClient) {
                    is HttpJdkSolrClient -> solrClient.baseURL
                    else -> "unknown"
                }
            try {
                // rows=0 keeps the check cheap: only the response header with its status is
                // needed, not any documents.
                val query =
                    ModifiableSolrParams()
                        .set("q", "*:*")
                        .set("rows", 0)

                val response = solrClient.query(query)

                val solrClientStatus =
                    if (response.status == 0) {
                        Status.UP
                    } else {
                        status = Status.DOWN
                        Status.DOWN
                    }

                builder.withDetail(
                    key,
                    mapOf(
                        "baseUrl" to baseUrl,
                        "status" to solrClientStatus.code,
                        "responseStatus" to response.status,
                    ),
                )
            } catch (e: Exception) {
                // The exception message can be null, in which case the error detail is null.
                status = Status.DOWN
                builder.withDetail(
                    key,
                    mapOf(
                        "baseUrl" to baseUrl,
                        "status" to Status.DOWN.code,
                        "error" to e.message,
                    ),
                )
            }
            // Called on every iteration with the running status, so the last call carries DOWN if
            // any earlier client failed.
            builder.status(status)
        }
    }
}
