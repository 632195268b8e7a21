/*
 * Keeps the Solr core and a database table of per-document visibility rows in step, and feeds
 * document content to the chunk service for embeddings. indexSolrDocuments works in stages: it
 * resolves each incoming document's roles, tenant, app and archive date from stored parent rows,
 * writes the result to Solr, and saves it as rows. When a resolved visibility differs from the
 * stored one, it asks the repository to flag rows pending by those ids as parents.
 * recalculateVisibilityBatch re-resolves flagged rows, sends atomic visibility updates to Solr and
 * flags the next level, so a change moves down one generation per batch. Deletion and reindex
 * paths clear chunks, Solr and rows. Every Solr write goes through SolrCore, which counts outcomes
 * and falls back to per-document calls when a batch fails for a non-I/O cause.
 */
package de.braretix.search.business

import com.google.common.annotations.VisibleForTesting

import de.braretix.search.business.model.SolrVisibilitySearchResult
import de.braretix.search.persistence.SolrDocumentVisibilityRepository
import de.braretix.search.persistence.model.DbSolrDocumentVisibility
import de.braretix.search.persistence.model.DbSolrDocumentVisibility.Companion.toSolrVisibilitySearchResult
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId

import io.micrometer.core.instrument.Gauge
import io.micrometer.core.instrument.MeterRegistry

import java.io.IOException
import java.time.Instant
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrServerException
import org.apache.solr.client.solrj.util.ClientUtils
import org.apache.solr.common.SolrInputDocument
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The leader client is used in two ways. Through justSocialSolrCore it gets counters and fallback.
 * The reindex wipes call it directly, so they bypass both.
 */
@Service
class SearchIndexService(
    @field:Qualifier("justSocialCoreLeaderSolrClient") private val justSocialCoreLeaderSolrClient: SolrClient,
    private val solrIndexQueue: SolrIndexQueue,
    private val searchService: SearchService,
    private val contentChunkService: ContentChunkService,
    private val solrDocumentVisibilityRepository: SolrDocumentVisibilityRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    meterRegistry: MeterRegistry,
    @Value("\${just.embedding.model.reindex.chunk-size:300}") private val embeddingReindexChunkSize: Int,
) {

    /**
     * Built at construction under the core name justsocial, which registers gauges named
     * just.search-service.index.justsocial.successfulIndexedDocuments and
     * ...failedIndexedDocuments on the given registry.
     */
    @VisibleForTesting
    internal val justSocialSolrCore = SolrCore("justsocial", justSocialCoreLeaderSolrClient, meterRegistry)

    //region Core operations

    @Transactional
    fun indexSolrDocuments(docs: List<JustSocialSolrDocument>) {
        // Returning here means an empty call makes no repository load, Solr call or event.
        if (docs.isEmpty()) return

        if (INDEX_LOG.isDebugEnabled) {
            // The first placeholder is the zero-based chunk number and the second is the whole
            // list size, not the chunk count. For example, 250 docs log chunks 0, 1 and 2, each
            // reporting 250.
            docs.chunked(100).forEachIndexed { i, l ->
                INDEX_LOG.debug(
                    "INDEX DOCS RETRIEVE (Log-chunk {} of {} total elements): {}",
                    i,
                    docs.size,
                    l.joinToString(",") { doc -> "${doc.indexType}:${doc.id}}" }
                )
            }
        }

        LOG.info("Updating indexed documents: ${docs.size}")
        if (LOG.isDebugEnabled) {
            LOG.debug("Updating index for ${docs.map { it.id }}")
        }

        // Own ids are loaded so the stored visibility can be compared with the calculated one and
        // can supply a tenant fallback. Visible-by parent ids are loaded so roles, tenant and app
        // can be inherited. The mutable set drops duplicates.
        val docIds = docs.map { it.id.toCanonicalId() }.toMutableSet()
        docIds.addAll(docs.mapNotNull { doc ->
            doc.getVisibleByParentId()?.toCanonicalId()
        })

        // getDirectParentId falls back to the visible-by parent, so a document without an explicit
        // direct parent still combines archive dates with its visible-by parent.
        val parentIds = docs.mapNotNull { doc ->
            doc.getDirectParentId()?.toCanonicalId()
        }

        // A single bulk read serves the whole batch. A parent indexed in this same call is read as
        // its previously stored row, not with its new values. Rows saved below that have a parent
        // are stored as pending, which lets a later recalculation batch pick up the parent's new
        // values.
        val currentSolrVisibilities = loadSolrVisibilities(docIds + parentIds)

        // Create the visibilities
        val calculatedVisibilityList = docs.map { doc ->
            doc.calculateSolrVisibility(currentSolrVisibilities)
        }
        // Keyed by document id. If the batch holds two documents with the same id, the later
        // calculation wins here, but both are still sent to Solr.
        val calculatedVisibilities = calculatedVisibilityList.associateBy { it.id }

        // Only visibilities with a resolved tenant enter this map. Documents without one fall back
        // to their stored row when chunks are built.
        val tenantIdsInBatch = calculatedVisibilityList
            .mapNotNull { visibility ->
                visibility.tenantId?.let { visibility.id to it }
            }
            .toMap()

        // A document with no stored row always counts as changed, because null never equals a
        // calculated visibility. So first-time documents also trigger the child flagging below.
        val changedVisibilities = calculatedVisibilities.filterChangedVisibility(currentSolrVisibilities)

        // Create all docs for update to solr
        val solrDocs = docs.map { doc -> doc.toSolrDocument(calculatedVisibilities) }

        // Save documents to Solr
        justSocialSolrCore.addSolrDocuments(solrDocs)

        // Persists the new document visibilities
        solrDocumentVisibilityRepository.saveAllAndFlush(
            calculatedVisibilities.values
                .toDbSolrDocumentVisibilities()
        )

        // Only full and content-only updates carry content, so metadata-only updates produce no
        // chunks. A content-only update resolves a null tenant, because it has neither its own
        // tenant nor a visible-by parent. It therefore takes the tenant from its stored row.
        contentChunkService.ingestDocuments(
            docs.asSequence().mapNotNull { doc ->
                val content = doc.getContent() ?: return@mapNotNull null
                ContentChunkService.Companion.SourceDoc(
                    id = doc.id.toCanonicalId(),
                    content = content,
                    name = doc.getName(),
                    type = doc.getType(),
                    tenantId = (tenantIdsInBatch[doc.id]
                        ?: currentSolrVisibilities[doc.id]?.tenantId)
                        ?.value,
                )
            }
        )

        LOG.debug("${solrDocs.size} solr docs updated to solr successfully.")

        // Children are flagged only after the Solr write and the row save in this transaction. The
        // event is published only when the repository reports pending children, so nothing is
        // announced when the changed documents have no stored descendants.
        if (changedVisibilities.isNotEmpty()) {
            val calculatedParentIds = changedVisibilities.keys.mapTo(mutableSetOf()) { it.toCanonicalId() }
            solrDocumentVisibilityRepository.markVisibilityRecalcPendingByParentIds(calculatedParentIds)
            if (solrDocumentVisibilityRepository.existsPendingChildrenOfParentIds(calculatedParentIds)) {
                applicationEventPublisher.publishEvent(VisibilityRecalcRequestedEvent)
            }
        }
    }

    /**
     * Re-resolves stored rows against the current rows of their parents and returns how many rows
     * actually changed. The caller can use a zero result to tell that the rows it passed no longer
     * alter anything.
     */
    @Transactional
    internal fun recalculateVisibilityBatch(batch: List<DbSolrDocumentVisibility>): Long {
        if (batch.isEmpty()) return 0

        // Row ids are already canonical strings, so unlike indexSolrDocuments no toCanonicalId
        // conversion is needed before loading.
        val docIds = batch.map { it.id }.toSet()
        // Both kinds of parent are needed: the visible-by parent supplies roles, tenant and app,
        // and the direct parent supplies the archive date.
        val parentIds = batch.flatMap { listOfNotNull(it.visibleByParentId, it.directParentId) }.toSet()

        // fetch currently up-to-date visibilites in a bulk
        val dbSolrVisibilities = loadSolrVisibilities(docIds + parentIds)
        LOG.debug("Visibility recalculation batch checking {} rows with parentIds={}", batch.size, parentIds)

        // resolve the recalculation
        val updatedChildren = batch.map { child ->
            val searchVisibility = child.toSolrVisibilitySearchResult()
            // Uses the stored-row variant, which never takes roles from the row itself when a
            // visible-by parent is set.
            val recalculatedVisibility = searchVisibility.calculateSolrVisibility(dbSolrVisibilities)
            // Only differing rows are copied back and pushed to Solr. Equal rows still get their
            // pending flag cleared below.
            if (recalculatedVisibility != searchVisibility) {
                LOG.debug(
                    "Recalculate visibility for {}: tenantId {} -> {}, visibleForRoles {} -> {}, restrictedVisibleForRoles {} -> {}, archiveDate {} -> {}",
                    child.id,
                    searchVisibility.tenantId,
                    recalculatedVisibility.tenantId,
                    searchVisibility.visibleForRoles,
                    recalculatedVisibility.visibleForRoles,
                    searchVisibility.restrictedVisibleForRoles,
                    recalculatedVisibility.restrictedVisibleForRoles,
                    searchVisibility.archiveDate,
                    recalculatedVisibility.archiveDate
                )
                // Type, ownArchiveDate and directParentId are not copied back. The recalculation
                // carries them over unchanged from the row itself.
                child.visibleByParentId = recalculatedVisibility.visibleByParentId?.toCanonicalId()
                child.visibleForRoles = recalculatedVisibility.visibleForRoles.toTypedArray()
                child.restrictedVisibleForRoles = recalculatedVisibility.restrictedVisibleForRoles.toTypedArray()
                child.useRestrictedVisibility = recalculatedVisibility.useRestrictedVisibility
                child.tenantId = recalculatedVisibility.tenantId?.value
                child.app = recalculatedVisibility.app
                child.archiveDate = recalculatedVisibility.archiveDate
                return@map recalculatedVisibility to child
            }

            if (LOG.isDebugEnabled) {
                LOG.debug("Visibility recalculation skipped for {} because it is already consistent.", child.id)
            }
            return@map null
        }.filterNotNull()

        // Every row in the batch is cleared, changed or not, so each call removes its rows from
        // the pending set. Unchanged rows are not picked again unless a parent change flags them
        // anew.
        batch.forEach { it.visibilityRecalcPending = false }

        // The clearing is flushed before children are flagged at the end, so it is written ahead
        // of that repository call.
        solrDocumentVisibilityRepository.saveAllAndFlush(batch)

        // Only changed rows reach Solr. The update is atomic and touches just the visibility
        // fields, leaving content, name and the other fields in the index as they are.
        if (updatedChildren.isNotEmpty()) {
            val recalculatedVisibilities = updatedChildren.map { it.first }
            // if there are changes, post them to solr
            justSocialSolrCore.addSolrDocuments(recalculatedVisibilities.toSolrDocuments())

            // the children of the updated documents need a recalculation as well
            solrDocumentVisibilityRepository.markVisibilityRecalcPendingByParentIds(
                recalculatedVisibilities.mapTo(mutableSetOf()) { it.id.toCanonicalId() }
            )
        }

        return updatedChildren.size.toLong()
    }

    /**
     * Pairs a Solr client with a core name and two counters. The helper extensions below use the
     * counters to record per-document outcomes.
     */
    class SolrCore(
        val coreName: String,
        val client: SolrClient,
        meterRegistry: MeterRegistry,
    ) {
        /**
         * Both counters start at zero and only grow. Batch and individual deletions also add to
         * the successful counter, not just additions.
         */
        val successfulIndexedDocumentCount = AtomicLong(0L)
        val failedIndexedDocumentCount = AtomicLong(0L)

        init {
            // The gauge reads the AtomicLong through a method reference, so the registry always
            // sees the live value. The description records the instant this core was built.
            Gauge.builder(
                "just.search-service.index.$coreName.successfulIndexedDocuments",
                successfulIndexedDocumentCount::get
            )
                .description("Count of successfully indexed documents since ${Instant.now()}")
                .baseUnit("Document")
                .register(meterRegistry)

            Gauge.builder(
                "just.search-service.index.$coreName.failedIndexedDocuments",
                failedIndexedDocumentCount::get
            )
                .description("Count of failed indexed documents since ${Instant.now()}")
                .baseUnit("Document")
                .register(meterRegistry)
        }
    }

    /**
     * Runs on Spring's async executor when called through the bean proxy. It deletes all content
     * chunks before re-ingesting every document of every tenant.
     */
    @Async
    fun reindexEmbeddingsAsync(): CompletableFuture<Unit> =
        reindexEmbeddings(tenantId = null) { contentChunkService.deleteAllContentChunks() }

    /**
     * Not annotated with Async, so it runs on the caller's thread. Its no-op clear leaves existing
     * chunks in place before re-ingesting that tenant's documents.
     */
    fun reindexEmbeddingsOfTenant(tenantId: TenantId): CompletableFuture<Unit> =
        reindexEmbeddings(tenantId = tenantId) { }

    private fun reindexEmbeddings(tenantId: TenantId?, clearChunks: () -> Unit): CompletableFuture<Unit> {
        // Only a label for the log lines, so a null tenant still gets a readable scope.
        val scope = tenantId?.toCanonicalId() ?: "all tenants"
        return try {
            LOG.info("Embeddings reindex started for {}.", scope)
            // Runs before any streaming. If it throws, nothing is ingested and the returned future
            // fails.
            clearChunks()
            LOG.info("Existing content chunks cleared for {}.", scope)

            var totalDocuments = 0

            val start = System.currentTimeMillis()
            // The same size serves as the stream page size and the ingest batch size. The list
            // passed to the chunked transform is only valid inside it, so toList copies it. For
            // example, 650 documents with size 300 give batches of 300, 300 and 50, logged as #1
            // to #3 with a running total of 650.
            searchService.streamAllSolrDocuments(embeddingReindexChunkSize, tenantId = tenantId)
                .chunked(embeddingReindexChunkSize) { it.toList() }
                .forEachIndexed { batchIndex, batch ->
                    totalDocuments += batch.size
                    // The content values are joined with newlines. A type or tenant id that does
                    // not parse becomes null instead of aborting the whole reindex.
                    contentChunkService.ingestDocuments(
                        batch.asSequence()
                            .map { doc ->
                                ContentChunkService.Companion.SourceDoc(
                                    id = doc.id,
                                    content = doc.content.joinToString("\n"),
                                    name = doc.name,
                                    type = runCatching { SearchType.valueOf(doc.type) }.getOrNull(),
                                    tenantId = runCatching { TenantId.fromCanonicalId(doc.tenantId).value }.getOrNull(),
                                )
                            }
                    )
                    LOG.info(
                        "Queued {} documents for embedding (batch #{}). Running total: {}.",
                        batch.size,
                        batchIndex + 1,
                        totalDocuments
                    )
                }

            val tookMs = System.currentTimeMillis() - start
            LOG.info("Embeddings reindex completed for {}: {} documents queued in {} ms.", scope, totalDocuments, tookMs)
            // Results are reported through the future, not by throwing. A caller must inspect it
            // to see a failure. Batches ingested before a failure stay ingested.
            CompletableFuture.completedFuture(null)
        } catch (t: Throwable) {
            LOG.error("Embeddings reindex failed for {}.", scope, t)
            // Catches Throwable, so errors as well as exceptions end up in the future.
            CompletableFuture<Unit>().apply { completeExceptionally(t) }
        }
    }

    @Transactional
    fun deleteSolrDocuments(ids: List<SearchableId>) {
        // An empty list returns before the descendant lookup and all deletions.
        if (ids.isEmpty()) return
        // Ids are expanded with every stored descendant from the visibility table. distinct
        // removes ids that are both passed in and found as descendants.
        val allIds = ids.map { it.toCanonicalId() }
            .let { directIds ->
                (directIds + solrDocumentVisibilityRepository.findDescendantIds(directIds.toSet())).distinct()
            }

        // Chunks are removed first, then Solr documents by id, then by parent reference, and the
        // rows last.
        contentChunkService.deleteContentChunksOfDocumentsAndChildren(allIds)
        justSocialSolrCore.deleteSolrDocuments(allIds)
        // Solr child rows point to parents through parent_id and visible_by_parent_id; delete those child rows in one query.
        justSocialSolrCore.deleteSolrDocumentsByParentIds(allIds)
        // The rows go last because the descendant lookup above depends on them.
        solrDocumentVisibilityRepository.deleteAllById(allIds)
    }

    /**
     * Removes rows and Solr documents of one type, then queues that type for a fresh index. If a
     * Solr call throws, the queue is not called.
     */
    @Transactional
    fun reindex(type: SearchType) {
        LOG.info("Reindex for $type triggered")
        INDEX_LOG.debug("Reindex for {} triggered", type)

        solrDocumentVisibilityRepository.deleteAllByType(type)
        // The enum name goes into the query unescaped, and this direct client call has no counters
        // and no per-document fallback.
        justSocialCoreLeaderSolrClient.deleteByQuery("type:$type")
        // The delete is committed before the types are queued, so documents reindexed from the
        // queue are not caught by the earlier delete.
        justSocialCoreLeaderSolrClient.commit()
        solrIndexQueue.reindex(listOf(type))
    }

    /**
     * Same sequence as reindex, for every type: it clears the whole table and every Solr document.
     */
    fun reindexAll() {
        LOG.info("Reindex all triggered")
        INDEX_LOG.debug("Reindex all triggered")

        solrDocumentVisibilityRepository.deleteAllInBatch()
        justSocialCoreLeaderSolrClient.deleteByQuery("*:*")
        justSocialCoreLeaderSolrClient.commit()
        // Enums compare by declaration order, so the queue receives the types in the order
        // SearchType declares them.
        solrIndexQueue.reindex(SearchType.entries.sortedBy { it })
    }

    //endregion
    //region Helper

    private fun SolrCore.addSolrDocuments(documents: List<SolrInputDocument>) {
        // Nothing is committed here. An empty list makes no client call and changes no counter.
        try {
            if (documents.isNotEmpty()) {
                client.add(documents)

                successfulIndexedDocumentCount.addAndGet(documents.size.toLong())
                if (LOG.isDebugEnabled) {
                    LOG.debug("Successfully added documents with ids: {}", documents.map { it.get("id") }.joinToString(", "))
                }

                if (INDEX_LOG.isDebugEnabled) {
                    documents.chunked(100).forEachIndexed { i, l ->
                        INDEX_LOG.debug(
                            "ADDED TO SOLR (Log-chunk {} of {} total elements): {}",
                            i,
                            documents.size,
                            l.map { it.get("id") }.joinToString(", ")
                        )
                    }
                }
            }
        } catch (e: SolrServerException) {
            // A failure whose cause is I/O propagates and aborts the whole call, since retrying
            // each document over a broken connection would fail the same way.
            if (e.cause is IOException) {
                throw e
            }

            LOG.warn(
                "Batch adding of ${documents.size} documents for solr core $coreName failed. Try to add documents individually.",
                e,
            )
            // Other server errors fall back to one request per document, so a single rejected
            // document does not block the rest of the batch.
            addSolrDocumentsIndividually(documents)
        }
    }

    /**
     * Each document is added and counted on its own. A failure without an I/O cause is logged and
     * counted, and the loop moves on.
     */
    private fun SolrCore.addSolrDocumentsIndividually(documents: List<SolrInputDocument>) {
        documents.forEach { doc ->
            try {
                client.add(doc)
                successfulIndexedDocumentCount.incrementAndGet()
                if (LOG.isDebugEnabled) {
                    LOG.debug("Successfully added document with id: ${doc.get("id")}")
                }
            } catch (e: SolrServerException) {
                if (e.cause is IOException) {
                    // An I/O failure stops the loop. Documents added before it stay in Solr.
                    throw e
                }
                LOG.error("Failed to index solr document for ${doc["id"]?.value} in solr core $coreName", e)
                failedIndexedDocumentCount.incrementAndGet()
            }
        }
    }

    /**
     * Follows the same pattern as addSolrDocuments: batch delete first, rethrow on I/O causes,
     * otherwise retry one id at a time.
     */
    private fun SolrCore.deleteSolrDocuments(ids: List<String>) {
        try {
            if (ids.isNotEmpty()) {
                client.deleteById(ids)
                successfulIndexedDocumentCount.addAndGet(ids.size.toLong())

                if (INDEX_LOG.isDebugEnabled) {
                    ids.chunked(100).forEachIndexed { i, l ->
                        INDEX_LOG.debug(
                            "DELETED FROM SOLR (Log-chunk {} of {} total elements): {}",
                            i,
                            ids.size,
                            l.joinToString(", ")
                        )
                    }
                }
            }
        } catch (e: SolrServerException) {
            if (e.cause is IOException) {
                throw e
            }

            LOG.warn(
                "Batch deletion of ${ids.size} documents for solr core $coreName failed. Try to delete documents individually.",
                e,
            )
            deleteSolrDocumentsIndividually(ids)
        }
    }

    /**
     * Removes Solr documents whose parent_id or visible_by_parent_id names any given id. Rows in
     * the table are not touched here.
     */
    private fun SolrCore.deleteSolrDocumentsByParentIds(ids: List<String>) {
        if (ids.isEmpty()) {
            return
        }

        try {
            // Each id is escaped so colons and spaces stay inside one term, and the ids are then
            // joined by spaces. With mm=1, a single matching id in either qf field is enough for a
            // document to be deleted.
            client.deleteByQuery(
                """{!edismax q.op=AND qf='parent_id visible_by_parent_id' mm=1}${
                    ids.joinToString(" ") { ClientUtils.escapeQueryChars(it) }
                }"""
            )
        } catch (e: SolrServerException) {
            if (e.cause is IOException) {
                throw e
            }

            // A non-I/O failure is only logged: child documents stay in Solr and neither counter
            // changes.
            LOG.error(
                "Batch deletion of children documents for solr core $coreName failed. Skip deletion of children.",
                e,
            )
        }
    }

    /**
     * Each id is deleted and counted on its own. A non-I/O error is logged, counted as failed, and
     * the loop continues.
     */
    private fun SolrCore.deleteSolrDocumentsIndividually(ids: List<String>) {
        ids.forEach { id ->
            try {
                client.deleteById(id)
                successfulIndexedDocumentCount.incrementAndGet()
            } catch (e: SolrServerException) {
                if (e.cause is IOException) {
                    throw e
                }
                LOG.error("Failed to delete solr document $id from solr core $coreName", e)
                failedIndexedDocumentCount.incrementAndGet()
            }
        }
    }

    /**
     * Keeps entries whose stored value is missing or differs from the calculated one. For example,
     * calculated {a, b} against stored {a} keeps b, and it keeps a too if a's stored value
     * differs.
     */
    private fun Map<SearchableId, SolrVisibilitySearchResult>.filterChangedVisibility(
        currentSolrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
    ) = this.filter { (id, calculatedVisibility) ->
        currentSolrVisibilities[id] != calculatedVisibility
    }

    /**
     * Ids with no stored row are simply absent from the map. Lookups by parent id then yield null,
     * and the calculation falls back to empty roles and a null tenant and app.
     */
    private fun loadSolrVisibilities(
        ids: Set<String>,
    ): Map<SearchableId, SolrVisibilitySearchResult> {
        return solrDocumentVisibilityRepository.findAllById(ids)
            .map { it.toSolrVisibilitySearchResult() }
            .associateBy { it.id }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(SearchIndexService::class.java)
        /**
         * A separate named logger, so per-document index traces can be switched on without raising
         * the level of the class logger.
         */
        private val INDEX_LOG = LoggerFactory.getLogger("de.braretix.search.index.log")

        /**
         * Converts a [JustSocialSolrDocument] to a solr input document.
         *
         * @param calculatedVisibilities The pre-calculated visibilities of the documents.
         */
        private fun JustSocialSolrDocument.toSolrDocument(calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>): SolrInputDocument {
            // The when has no else branch, so any new subtype of the sealed document type must get
            // a branch here and in each getter below.
            return when (this) {
                is JustSocialFullUpdateSolrDocument -> toSolrDocument(calculatedVisibilities)
                is JustSocialMetadataAtomicUpdateSolrDocument -> toSolrDocument(calculatedVisibilities)
                is JustSocialContentAtomicUpdateSolrDocument -> toSolrDocument()
            }
        }

        /**
         * A full update replaces the whole Solr document. Visibility fields come from the
         * calculated map, not from the incoming document. archive_date is the effective date
         * combined with the direct parent, and tags default to an empty list.
         */
        private fun JustSocialFullUpdateSolrDocument.toSolrDocument(calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>): SolrInputDocument {
            return SolrInputDocument().apply {
                setField("id", id.toCanonicalId())
                setField("type", type.name)
                setField("name", name)
                setField("name_sort", nameSort)
                setField("just_app_id", app.name)
                setField("tenant_id", calculatedVisibilities[id]?.tenantId?.toCanonicalId())
                setField("content", content)
                setField("tags", tags ?: emptyList<String>())
                setField("publication_date", Date.from(publicationDate))
                setField("archive_date", calculatedVisibilities[id]?.archiveDate?.let { Date.from(it) })
                setField("modify_date", Date.from(modifiedDate))
                setField("parent_id", parentId?.toCanonicalId())
                setField("visible_for_roles", calculatedVisibilities[id]?.visibleForRoles)
                setField("restricted_visible_for_roles", calculatedVisibilities[id]?.restrictedVisibleForRoles)
                setField("use_restricted_visibility", calculatedVisibilities[id]?.useRestrictedVisibility ?: false)
                setField("visible_by_parent_id", calculatedVisibilities[id]?.visibleByParentId?.toCanonicalId())
                setField("direct_parent_id", calculatedVisibilities[id]?.directParentId?.toCanonicalId())

                // Dynamic fields are named by prefix. For example, a searchable field title
                // becomes searchable_fields_title.
                searchableFields.forEach { (fieldName, fieldValues) ->
                    setField("searchable_fields_$fieldName", fieldValues)
                }
                additionalFields.forEach { (fieldName, fieldValue) ->
                    setField("additional_fields_$fieldName", fieldValue)
                }
            }
        }

        /**
         * Mirrors the full update, except that every field except id is wrapped in an atomic set.
         * Fields not listed here, such as content, keep their indexed values. In Solr, a set of
         * null removes the field.
         */
        private fun JustSocialMetadataAtomicUpdateSolrDocument.toSolrDocument(calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>): SolrInputDocument {
            return SolrInputDocument().apply {
                setField("id", id.toCanonicalId())
                setFieldAtomic("type", type.name)
                setFieldAtomic("name", name)
                setFieldAtomic("name_sort", nameSort)
                setFieldAtomic("just_app_id", app.name)
                setFieldAtomic("tenant_id", calculatedVisibilities[id]?.tenantId?.toCanonicalId())
                setFieldAtomic("tags", tags ?: emptyList<String>())
                setFieldAtomic("publication_date", Date.from(publicationDate))
                setFieldAtomic("archive_date", calculatedVisibilities[id]?.archiveDate?.let { Date.from(it) })
                setFieldAtomic("modify_date", Date.from(modifiedDate))
                setFieldAtomic("parent_id", parentId?.toCanonicalId())
                setFieldAtomic("visible_for_roles", calculatedVisibilities[id]?.visibleForRoles)
                setFieldAtomic("restricted_visible_for_roles", calculatedVisibilities[id]?.restrictedVisibleForRoles)
                setFieldAtomic("use_restricted_visibility", calculatedVisibilities[id]?.useRestrictedVisibility ?: false)
                setFieldAtomic("visible_by_parent_id", calculatedVisibilities[id]?.visibleByParentId?.toCanonicalId())
                setFieldAtomic("direct_parent_id", calculatedVisibilities[id]?.directParentId?.toCanonicalId())

                searchableFields.forEach { (fieldName, fieldValues) ->
                    setFieldAtomic("searchable_fields_$fieldName", fieldValues)
                }
                additionalFields.forEach { (fieldName, fieldValue) ->
                    setFieldAtomic("additional_fields_$fieldName", fieldValue)
                }
            }
        }

        /**
         * Only the content changes. Visibility fields already in the index are left as they are.
         */
        private fun JustSocialContentAtomicUpdateSolrDocument.toSolrDocument(): SolrInputDocument {
            return SolrInputDocument().apply {
                setField("id", id.toCanonicalId())
                setFieldAtomic("content", content)
            }
        }

        fun JustSocialSolrDocument.getVisibleByParentId(): SearchableId? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> visibleByParentId
            is JustSocialFullUpdateSolrDocument -> visibleByParentId
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        /**
         * Falls back to the visible-by parent. For example, a document with only visibleByParentId
         * X gets X as its direct parent as well.
         */
        private fun JustSocialSolrDocument.getDirectParentId(): SearchableId? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> directParentId ?: visibleByParentId
            is JustSocialFullUpdateSolrDocument -> directParentId ?: visibleByParentId
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun JustSocialSolrDocument.getVisibleForRoles(): Set<String>? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> visibleForRoles
            is JustSocialFullUpdateSolrDocument -> visibleForRoles
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun JustSocialSolrDocument.getRestrictedVisibleForRoles(): Set<String>? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> restrictedVisibleForRoles
            is JustSocialFullUpdateSolrDocument -> restrictedVisibleForRoles
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun JustSocialSolrDocument.isRestricted(): Boolean = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> visibilityRestricted
            is JustSocialFullUpdateSolrDocument -> visibilityRestricted
            is JustSocialContentAtomicUpdateSolrDocument -> false
        }

        private fun JustSocialSolrDocument.getTenantId(): TenantId? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> tenantId
            is JustSocialFullUpdateSolrDocument -> tenantId
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun JustSocialSolrDocument.getType(): SearchType? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> type
            is JustSocialFullUpdateSolrDocument -> type
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun JustSocialSolrDocument.getApp(): JustApp? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> app
            is JustSocialFullUpdateSolrDocument -> app
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun JustSocialSolrDocument.getContent(): String? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> null
            is JustSocialFullUpdateSolrDocument -> content
            is JustSocialContentAtomicUpdateSolrDocument -> content
        }

        private fun JustSocialSolrDocument.getName(): String? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> name
            is JustSocialFullUpdateSolrDocument -> name
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun JustSocialSolrDocument.getArchiveDate(): Instant? = when (this) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> archiveDate
            is JustSocialFullUpdateSolrDocument -> archiveDate
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        /**
         * The earlier date wins, and a null side yields the other. For example, own at T+10 and
         * parent at T+5 gives T+5, while own null and parent at T+5 gives T+5.
         */
        private fun combineArchiveDates(own: Instant?, parentEffective: Instant?): Instant? {
            if (own == null) return parentEffective
            if (parentEffective == null) return own
            return minOf(own, parentEffective)
        }

        /**
         * Atomic updates save the value to be set within a 'set' field.
         */
        private fun SolrInputDocument.setFieldAtomic(name: String, value: Any?) {
            // Wraps the value as a single-entry map under set, which SolrInputDocument sends as an
            // atomic update.
            setField(name, mapOf("set" to value))
        }


        //endregion
        //region Security and Visibility

        /**
         * Security/Visibility logic for solr documents. Missing values are inherited from the visible-by parent.
         */
        private fun JustSocialSolrDocument.calculateSolrVisibility(
            solrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
        ): SolrVisibilitySearchResult {
            // Own values take precedence, and missing ones come from the visible-by parent's
            // stored row. For example, no own roles plus a parent with useRestrictedVisibility
            // true and restricted roles {hr} gives visible roles {hr}.
            val type = getType()
            val visibleByParentId = getVisibleByParentId()
            val visibleByParent = visibleByParentId?.let { solrVisibilities[it] }
            // The flag is true only when a parent row was found, so the non-null assertion below
            // holds whenever that branch runs.
            val hasRestrictedVisibility = visibleByParent?.useRestrictedVisibility ?: false
            val directParentId = getDirectParentId()
            val directParent = directParentId?.let { solrVisibilities[it] }

            val visibleForRolesForDocument = getVisibleForRoles() ?: if (hasRestrictedVisibility) {
                visibleByParent!!.restrictedVisibleForRoles
            } else {
                visibleByParent?.visibleForRoles ?: emptySet()
            }

            val restrictedVisibleForRolesForDocument = getRestrictedVisibleForRoles()
                ?: visibleByParent?.restrictedVisibleForRoles
                ?: emptySet()

            // The restricted flag is always the document's own and is never inherited. A
            // content-only update gets false.
            val visibilityRestrictedForDocument = isRestricted()

            val tenantIdForDocument = getTenantId() ?: visibleByParent?.tenantId
            val appForDocument = getApp() ?: visibleByParent?.app

            // The arguments are positional, so their order must follow the
            // SolrVisibilitySearchResult constructor. The own archive date is kept separately so
            // later recalculations can recombine it with a new parent date.
            return SolrVisibilitySearchResult(
                id,
                type,

                visibleByParentId,
                visibleForRolesForDocument,
                restrictedVisibleForRolesForDocument,
                visibilityRestrictedForDocument,

                tenantIdForDocument,
                appForDocument,
                combineArchiveDates(getArchiveDate(), directParent?.archiveDate),
                getArchiveDate(),
                directParentId,
            )
        }

        /**
         * Security/Visibility logic for stored visibilities. Roles, tenant and app are inherited from the visible-by parent.
         */
        private fun SolrVisibilitySearchResult.calculateSolrVisibility(
            solrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
        ): SolrVisibilitySearchResult {
            // The direct parent's archiveDate is already its effective date, so earlier dates
            // propagate down the chain one level per batch.
            val directParent = directParentId?.let { solrVisibilities[it] }
            val effectiveArchiveDate = combineArchiveDates(ownArchiveDate, directParent?.archiveDate)
            // A row without a visible-by parent keeps its own roles, tenant and app, and only its
            // effective archive date is recomputed.
            val visibleByParentId = visibleByParentId ?: run {
                return copy(archiveDate = effectiveArchiveDate)
            }
            val visibleByParent = solrVisibilities[visibleByParentId]
            val hasRestrictedVisibility = visibleByParent?.useRestrictedVisibility ?: false

            // With a parent, stored own roles are discarded and the parent's are used. If the
            // parent row is missing, roles become empty and tenant and app become null.
            val visibleForRolesForDocument = if (hasRestrictedVisibility) {
                visibleByParent!!.restrictedVisibleForRoles
            } else {
                visibleByParent?.visibleForRoles ?: emptySet()
            }

            val restrictedVisibleForRolesForDocument = visibleByParent?.restrictedVisibleForRoles
                ?: emptySet()

            return SolrVisibilitySearchResult(
                id,
                type,

                visibleByParentId,
                visibleForRolesForDocument,
                restrictedVisibleForRolesForDocument,
                useRestrictedVisibility,

                visibleByParent?.tenantId,
                visibleByParent?.app,
                effectiveArchiveDate,
                ownArchiveDate,
                directParentId,
            )
        }

        /**
         * Builds atomic updates for the visibility fields only. Each document carries its id plus
         * set entries, so content, name and the other fields stay untouched in Solr.
         */
        private fun List<SolrVisibilitySearchResult>.toSolrDocuments(): List<SolrInputDocument> {
            return this.map { visibility ->
                SolrInputDocument().apply {
                    setField("id", visibility.id.toCanonicalId())

                    setFieldAtomic("visible_for_roles", visibility.visibleForRoles)
                    setFieldAtomic(
                        "restricted_visible_for_roles",
                        visibility.restrictedVisibleForRoles
                    )
                    setFieldAtomic("use_restricted_visibility", visibility.useRestrictedVisibility)

                    setFieldAtomic("visible_by_parent_id", visibility.visibleByParentId?.toCanonicalId())
                    setFieldAtomic("tenant_id", visibility.tenantId?.toCanonicalId())
                    setFieldAtomic("archive_date", visibility.archiveDate?.let { Date.from(it) })
                }
            }
        }

        /**
         * Visibilities without a type are skipped, which covers content-only updates, so their
         * stored rows are not overwritten. Roles are trimmed, so " admin " is stored as "admin". A
         * row with any parent is saved as pending recalculation.
         */
        private fun Collection<SolrVisibilitySearchResult>.toDbSolrDocumentVisibilities(): List<DbSolrDocumentVisibility> = this.mapNotNull { visibility ->
            DbSolrDocumentVisibility(
                id = visibility.id.toCanonicalId(),
                type = visibility.type ?: return@mapNotNull null,
                app = visibility.app,
                visibleByParentId = visibility.visibleByParentId?.toCanonicalId(),
                visibleForRoles = visibility.visibleForRoles.map { it.trim() }.toTypedArray(),
                restrictedVisibleForRoles = visibility.restrictedVisibleForRoles.map { it.trim() }.toTypedArray(),
                useRestrictedVisibility = visibility.useRestrictedVisibility,
                tenantId = visibility.tenantId?.value,
                visibilityRecalcPending = visibility.visibleByParentId != null || visibility.directParentId != null,
                createdAt = Instant.now(),
                updatedAt = Instant.now(),
                archiveDate = visibility.archiveDate,
                ownArchiveDate = visibility.ownArchiveDate,
                directParentId = visibility.directParentId?.toCanonicalId(),
            )
        }

        //endregion
    }
}
