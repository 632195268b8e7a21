/*
 * Exposes hidden /internal endpoints that hand index maintenance and search requests to the
 * business services. Most handlers pass their input straight through. The two embedding reindex
 * endpoints share an AtomicBoolean so that only one full reindex runs at a time, and tenant
 * requests are refused while it runs. The full reindex answers 202 at once and clears the flag
 * from the completion callback of the async job. The RAG search endpoint checks maxK before
 * delegating.
 */
package de.braretix.search.controller

import de.braretix.search.business.ContentChunkService
import de.braretix.search.business.RagSearchService
import de.braretix.search.business.SearchIndexService
import de.braretix.search.business.SearchService
import de.braretix.search.business.TenantContentChunkSynchronizer
import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.RagSearchParam
import de.braretix.search.shared.model.RagSearchResponse
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import io.swagger.v3.oas.annotations.Hidden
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
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

@RestController
@RequestMapping("/internal")
@Hidden
class InternalController(
    @Value("\${just.version}")
    private val justVersion: String,
    private val searchIndexService: SearchIndexService,
    private val searchService: SearchService,
    private val ragSearchService: RagSearchService,
    private val tenantContentChunkSynchronizer: TenantContentChunkSynchronizer,
    private val contentChunkService: ContentChunkService,
) {

    /**
     * Set by the accepted full embeddings reindex and cleared only when its future completes,
     * whether it succeeds or fails; the per-tenant endpoint reads it to refuse work during a full
     * run.
     */
    private val reindexRunning = AtomicBoolean(false)

    /**
     * Volatile, so a reference written by one request thread is seen by other request threads.
     */
    @Volatile
    private var currentReindex: CompletableFuture<Unit>? = null

    @GetMapping("version")
    fun justVersion() =
        justVersion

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

    @PostMapping("cleanupOrphanContentChunks")
    fun cleanupOrphanContentChunks(): Long {
        // The number reported by the service is returned as the response body.
        return contentChunkService.cleanupOrphanContentChunks()
    }

    @PostMapping("reindex/{type}")
    fun reindex(@PathVariable("type") type: SearchType) {
        searchIndexService.reindex(type)
    }

    @PostMapping("reindexEmbeddings")
    @ResponseStatus(HttpStatus.ACCEPTED)
    fun reindexEmbeddings(): String {
        // compareAndSet does the check and the set in one atomic step, so two simultaneous
        // triggers cannot both start a job; the second gets 409 CONFLICT instead of 202.
        if (!reindexRunning.compareAndSet(false, true)) {
            LOG.info("Embeddings reindex is already running; trigger ignored.")
            throw ResponseStatusException(HttpStatus.CONFLICT, "Embeddings reindex is already running.")
        }
        LOG.info("Embeddings reindex trigger accepted; starting async job.")
        val future = searchIndexService.reindexEmbeddingsAsync()
        currentReindex = future
        // The flag is reset inside the callback rather than after this call, so it stays set for
        // the whole run; the callback runs on success and on error alike.
        future.whenComplete { _, ex ->
            if (ex != null) {
                LOG.error("Embeddings reindex finished with error.", ex)
            } else {
                LOG.info("Embeddings reindex finished successfully.")
            }
            reindexRunning.set(false)
        }
        return "Embeddings reindex started."
    }

    @PostMapping("reindexEmbeddings/{tenantId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    fun reindexEmbeddings(@PathVariable("tenantId") tenantId: UUID): String {
        // Only reads the flag and never sets it, so per-tenant requests neither block each other
        // nor block a later full reindex.
        if (reindexRunning.get()) {
            throw ResponseStatusException(HttpStatus.CONFLICT, "Embeddings reindex of all tenants is running.")
        }
        tenantContentChunkSynchronizer.synchronizeTenantContentChunksAsync(tenantId)
        return "Embeddings reindex of tenant $tenantId scheduled."
    }

    @PostMapping("search")
    fun search(@RequestBody searchParams: SearchParam): SearchResponse =
        searchService.search(searchParams)

    @PostMapping("/ragSearch")
    fun ragSearch(@RequestBody searchParams: RagSearchParam): RagSearchResponse {
        // maxK must lie in 1..20 inclusive; for example 0 or 21 makes require throw
        // IllegalArgumentException before the RAG service is called.
        require(searchParams.maxK in 1..20) {
            "Invalid parameter 'maxK': ${searchParams.maxK} is outside the allowed range 1–20."
        }
        return ragSearchService.ragSearch(searchParams)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(InternalController::class.java)
    }
}
