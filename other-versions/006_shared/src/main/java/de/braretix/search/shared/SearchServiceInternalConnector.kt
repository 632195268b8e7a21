/*
 * Sends version, search, RAG search, index and delete calls to a search service through the
 * injected SearchHttpClient. Each call runs inside runCatching, and on any failure it logs a
 * message for that method and rethrows the original exception. The methods share only the client
 * and the logger, and need no call order.
 */
package de.braretix.search.shared

import com.fasterxml.jackson.core.type.TypeReference

import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.RagSearchChunk
import de.braretix.search.shared.model.RagSearchParam
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchableId

import org.slf4j.LoggerFactory

class SearchServiceInternalConnector(
    private val client: SearchHttpClient,
) {

    fun getVersion(): String = runCatching {
        client.getText("/version")
    }.onFailure {
        // Logs and then rethrows, so the caller receives the client's own exception.
        LOG.error("Error while retrieving version", it)
        throw it
    }.getOrDefault("")

    fun search(searchParam: SearchParam): SearchResponse =
        runCatching {
            client.postJson("/search", searchParam, SearchResponse::class.java)
        }.onFailure {
            LOG.error("Error while searching", it)
            throw it
        }.getOrElse {
            error("Search request failed: ${it.message}")
        }

    fun ragSearch(searchParam: RagSearchParam): List<RagSearchChunk> =
        runCatching {
            // The anonymous TypeReference subclass keeps the List<RagSearchChunk> element type at
            // runtime, which a plain Class object would lose to erasure.
            client.postJsonWithTypeRef(
                "/ragSearch",
                searchParam,
                object : TypeReference<List<RagSearchChunk>>() {},
            )
        }.onFailure {
            LOG.error("Error while searching", it)
            throw it
        }.getOrElse {
            error("RagSearch request failed: ${it.message}")
        }

    @Suppress("UNUSED")
    fun deleteSolrDocuments(ids: List<SearchableId>) {
        runCatching {
            // Posts the ids as the JSON body and reads no response payload.
            client.postJsonNoResponse("/deleteSolrDocuments", ids)
        }.onFailure {
            LOG.error("Error while deleting solr documents", it)
            throw it
        }
    }

    /**
     * Sends the whole list in one request, with no check for an empty list.
     */
    fun indexSolrDocuments(solrDocuments: List<JustSocialSolrDocument>) {
        runCatching {
            client.postJsonNoResponse("/indexSolrDocuments", solrDocuments)
        }.onFailure {
            LOG.error("Error while indexing solr documents", it)
            throw it
        }
    }

    companion object {
        /**
         * Shared by all instances, and every failure branch logs through it.
         */
        private val LOG = LoggerFactory.getLogger(SearchServiceInternalConnector::class.java)
    }

}
