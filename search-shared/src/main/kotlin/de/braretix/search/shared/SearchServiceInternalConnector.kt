/*
 * Wraps SearchHttpClient with the search service's endpoint paths. Every operation logs any
 * failure with an operation-specific message and then rethrows the original exception, so callers
 * see the client's own error type. Search methods map the request parameters to typed responses.
 * The delete and index methods send their lists as JSON arrays and expect no result.
 */
package de.braretix.search.shared

import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.RagSearchParam
import de.braretix.search.shared.model.RagSearchResponse
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchableId

import org.slf4j.LoggerFactory

class SearchServiceInternalConnector(private val client: SearchHttpClient) {
    /**
     * The version is read as plain text from /version. A call that fails is logged and rethrown
     * rather than turned into a default.
     */
    fun getVersion(): String =
        runCatching { client.getText("/version") }
            .onFailure {
                LOG.error("Error while retrieving version", it)
                throw it
            }
            .getOrDefault("")

    /**
     * Posts the parameters to /search and deserializes the reply into a SearchResponse.
     */
    fun search(searchParam: SearchParam): SearchResponse =
        runCatching { client.postJson("/search", searchParam, SearchResponse::class.java) }
            .onFailure {
                LOG.error("Error while searching", it)
                throw it
            }
            .getOrElse { throw IllegalStateException("Search request failed: ${it.message}") }

    /**
     * Works like search, but against /ragSearch with RAG-specific parameter and response types.
     */
    fun ragSearch(searchParam: RagSearchParam): RagSearchResponse =
        runCatching { client.postJson("/ragSearch", searchParam, RagSearchResponse::class.java) }
            .onFailure {
                LOG.error("Error while searching", it)
                throw it
            }
            .getOrElse { throw IllegalStateException("RagSearch request failed: ${it.message}") }

    /**
     * The ids are posted as a JSON array. An empty list is still sent.
     */
    fun deleteSolrDocuments(ids: List<SearchableId>) {
        runCatching { client.postJsonNoResponse("/deleteSolrDocuments", ids) }
            .onFailure {
                LOG.error("Error while deleting solr documents", it)
                throw it
            }
    }

    /**
     * The documents are posted to /indexSolrDocuments as a single JSON array in one request.
     */
    fun indexSolrDocuments(solrDocuments: List<JustSocialSolrDocument>) {
        runCatching { client.postJsonNoResponse("/indexSolrDocuments", solrDocuments) }
            .onFailure {
                LOG.error("Error while indexing solr documents", it)
                throw it
            }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SearchServiceInternalConnector::class.java)
    }
}
