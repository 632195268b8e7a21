/*
 * Exposes endpoints under /internal, hidden from the API docs, for version lookup, index
 * maintenance and search. Each endpoint delegates straight to one of three services. Only the
 * embeddings reindex adds its own logic: an atomic flag admits one run at a time, the call returns
 * 202 as soon as the async job is started, and the job's completion callback clears the flag so a
 * later trigger is accepted. RAG search checks maxK before delegating.
 */
package de.braretix.search.controller

import de.braretix.search.business.RagSearchService
import de.braretix.search.business.SearchIndexService
import de.braretix.search.business.SearchService
import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.RagSearchParam
import de.braretix.search.shared.model.RagSearchResponse
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import io.swagger.v3.oas.annotations.Hidden
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

@Hidden
@RestController
@RequestMapping("/internal")
class InternalController(
    @Value("\${just.version}") private val justVersion: String,
    private val searchIndexService: SearchIndexService,
    private val searchService: SearchService,
    private val ragSearchService: RagSearchService
) {
    @GetMapping("version")
    fun justVersion(): String = justVersion

    @PostMapping("deleteSolrDocuments")
    fun deleteSolrDocuments(@RequestBody ids: List<SearchableId>) {
        searchIndexService.deleteSolrDocuments(ids)
    }

    @PostMapping("indexSolrDocuments")
    fun indexSolrDocuments(@RequestBody docs: List<JustSocialSolrDocument>) {
        searchIndexService.indexSolrDocuments(docs)
    }

    @PostMapping("reindexAll")
    fun reindex() {
        searchIndexService.reindexAll()
    }

    @PostMapping("reindex/{type}")
    fun reindex(@PathVariable("type") type: SearchType) {
        searchIndexService.reindex(type)
    }

    /**
     * Set while an embeddings reindex is in flight. It is cleared only by the completion callback
     * in reindexEmbeddings.
     */
    private val reindexRunning = AtomicBoolean(false)

    /**
     * Volatile so that the future written by one request thread is visible to other threads.
     */
    @Volatile
    private var currentReindex: CompletableFuture<Void>? = null

    @PostMapping("reindexEmbeddings")
    @ResponseStatus(HttpStatus.ACCEPTED)
    fun reindexEmbeddings(): String {
        // compareAndSet checks the flag and claims it in one atomic step. Of two concurrent
        // triggers, only one flips it from false to true; the other receives 409 CONFLICT.
        if (!reindexRunning.compareAndSet(false, true)) {
            LOG.info("Embeddings reindex is already running; trigger ignored.")
            throw ResponseStatusException(HttpStatus.CONFLICT, "Embeddings reindex is already running.")
        }
        LOG.info("Embeddings reindex trigger accepted; starting async job.")
        val future = searchIndexService.reindexEmbeddingsAsync()
        currentReindex = future
        future.whenComplete { _, ex ->
            if (ex != null) {
                LOG.error("Embeddings reindex finished with error.", ex)
            } else {
                LOG.info("Embeddings reindex finished successfully.")
            }
            // This runs after both success and failure, so a job that ends in error does not block
            // later triggers.
            reindexRunning.set(false)
        }
        return "Embeddings reindex started."
    }

    @PostMapping("search")
    fun search(@RequestBody searchParams: SearchParam): SearchResponse {
        return searchService.search(searchParams)
    }

    @PostMapping("/ragSearch")
    fun ragSearch(@RequestBody searchParams: RagSearchParam): RagSearchResponse {
        // require throws IllegalArgumentException before any service call when maxK falls outside
        // the inclusive range 1..20. For example, 0 and 21 are rejected, while 1 and 20 pass.
        require(searchParams.maxK in 1..20) { "Invalid parameter 'maxK': ${searchParams.maxK} is outside the allowed range 1–20." }
        return ragSearchService.ragSearch(searchParams)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(InternalController::class.java)
    }
}
