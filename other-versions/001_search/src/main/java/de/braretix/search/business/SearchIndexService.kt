/*
 * Keeps a Solr core and a database table of per-document visibility in step. indexSolrDocuments
 * works out each document's visibility from its own values or from its visibility parent's stored
 * row, writes the Solr documents, saves the rows and hands content to the chunk service. When a
 * stored visibility changes, child rows are marked pending and an event is published;
 * recalculateVisibilityBatch later recomputes such rows and marks their own children, so changes
 * cascade one level per pass. Deletes and reindexes clear both stores, and Solr failures fall back
 * to one-by-one handling except when caused by an IOException.
 */
package de.braretix.search.business

import com.google.common.annotations.VisibleForTesting
import de.braretix.search.business.model.SolrVisibilitySearchResult
import de.braretix.search.persistence.SolrDocumentVisibilityRepository
import de.braretix.search.persistence.model.DbSolrDocumentVisibility
import de.braretix.search.persistence.model.DbSolrDocumentVisibility.Companion.toSolrVisibilitySearchResult
import de.braretix.search.shared.SolrIndexQueue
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
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * INDEX_LOG is a separately named logger used only at debug level, tracing document ids in chunks
 * of 100 so that index traffic can be switched on apart from the class logger.
 */
private val LOG = LoggerFactory.getLogger(SearchIndexService::class.java)
private val INDEX_LOG = LoggerFactory.getLogger("de.braretix.search.index.log")

/**
 * The chunk size, 300 unless configured, is used both as the fetch size when streaming Solr
 * documents and as the batch size for embedding ingestion.
 */
@Service
open class SearchIndexService(
    @Qualifier("justSocialCoreLeaderSolrClient") private val justSocialCoreLeaderSolrClient: SolrClient,
    private val solrIndexQueue: SolrIndexQueue,
    private val searchService: SearchService,
    private val contentChunkService: ContentChunkService,
    private val solrDocumentVisibilityRepository: SolrDocumentVisibilityRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    meterRegistry: MeterRegistry,
    @Value("\${just.embedding.model.reindex.chunk-size:300}")
    private val embeddingReindexChunkSize: Int
) {

    // Building the SolrCore registers its two gauges, so the gauge names carry the core name
    // "justsocial". Tests read the counters through this field.
    @VisibleForTesting
    internal val justSocialSolrCore: SolrCore = SolrCore("justsocial", justSocialCoreLeaderSolrClient, meterRegistry)

    // Runs one transaction: reads the stored visibilities, calculates new ones, sends the Solr
    // documents, saves the rows, queues content for chunking, and finally flags the children of
    // changed rows. An empty list returns before any lookup or logging.
    @Transactional
    open fun indexSolrDocuments(docs: List<JustSocialSolrDocument>) {
        if (docs.isEmpty()) {
            return
        }
        if (INDEX_LOG.isDebugEnabled) {
            docs.chunked(100).forEachIndexed { index, chunk ->
                INDEX_LOG.debug(
                    "INDEX DOCS RETRIEVE (Log-chunk {} of {} total elements): {}",
                    index,
                    docs.size,
                    chunk.joinToString(",") { "${it.indexType}:${it.id}}" }
                )
            }
        }

        LOG.info("Updating indexed documents: ${docs.size}")
        if (LOG.isDebugEnabled) {
            LOG.debug("Updating index for ${docs.map { it.id }}")
        }

        // Document ids and their visibility parents' ids are loaded in one query, so the map holds
        // both each document's previous visibility and its parent's. A parent that is in this same
        // list is seen with its stored values, not the ones calculated in this call.
        val docIds = docs.mapTo(mutableSetOf()) { it.id.toCanonicalId() }
        val parentIds = docs.mapNotNullTo(mutableSetOf()) { it.getVisibleByParentId()?.toCanonicalId() }
        val solrVisibilities = loadSolrVisibilities(docIds + parentIds)

        // If the same id occurs twice, associateBy keeps the later visibility, and both Solr
        // documents for that id are built from it.
        val calculatedVisibilities = docs.map { calculateSolrVisibility(it, solrVisibilities) }.associateBy { it.id }
        // A document with no stored row counts as changed, because the lookup yields null and null
        // differs from any calculated value.
        val changedVisibilities = filterChangedVisibility(calculatedVisibilities, solrVisibilities)

        val solrDocs = docs.map { it.toSolrDocument(calculatedVisibilities) }
        // Solr is written before the table. If the add throws, the save below is never reached.
        addSolrDocuments(justSocialSolrCore, solrDocs)

        // Rows without a type, which is the case for content-only updates, are left out, so those
        // documents get no visibility row.
        solrDocumentVisibilityRepository.saveAllAndFlush(toDbSolrDocumentVisibilities(calculatedVisibilities.values))

        // Only full and content-only updates have content, so metadata updates add nothing here.
        // The sequence is lazy and is mapped only as the chunk service iterates it.
        contentChunkService.ingestDocuments(docs.asSequence()
            .mapNotNull { doc ->
                doc.getContent()?.let {
                    ContentChunkService.Companion.SourceDoc(doc.id.toCanonicalId(), it, doc.getName(), doc.getType())
                }
            })

        LOG.debug("${solrDocs.size} solr docs updated to solr successfully.")
        if (changedVisibilities.isNotEmpty()) {
            // The table keys rows by canonical string id, so the changed SearchableIds are
            // converted before matching children by parent id.
            val changedIds = changedVisibilities.keys.mapTo(mutableSetOf()) { it.toCanonicalId() }
            val affectedChildren = solrDocumentVisibilityRepository.markVisibilityRecalcPendingByParentIds(changedIds)
            if (affectedChildren > 0) {
                // The event is published only when at least one child row was flagged; with no
                // children, nothing is queued for recalculation.
                applicationEventPublisher.publishEvent(VisibilityRecalcRequestedEvent)
            }
        }
    }

    // Recomputes the given stored rows against their parents' current rows, writes the changed
    // ones to Solr as atomic updates, and returns how many changed. An empty batch returns 0
    // without touching the repository.
    @Transactional
    internal open fun recalculateVisibilityBatch(batch: List<DbSolrDocumentVisibility>): Long {
        if (batch.isEmpty()) {
            return 0
        }

        val ids = batch.map { it.id }.toSet()
        val parentIds = batch.mapNotNull { it.visibleByParentId }.toSet()
        // Parents are loaded from the table as value objects before any row is modified. A parent
        // that is also in this batch is therefore compared with its values from before this pass.
        val current = loadSolrVisibilities(ids + parentIds)
        LOG.debug("Visibility recalculation batch checking {} rows with parentIds={}", batch.size, parentIds)

        // Builds pairs of the new visibility and the entity only for rows whose recalculated value
        // differs. The comparison is equals on the two visibility objects; unchanged rows yield
        // null and drop out.
        val recalculatedUpdates = batch.mapNotNull { child ->
            val childVisibility = child.toSolrVisibilitySearchResult()
            val recalculated = calculateSolrVisibility(childVisibility, current)

            if (recalculated != childVisibility) {
                LOG.debug(
                    "Recalculate visibility for {}: tenantId {} -> {}, visibleForRoles {} -> {}, restrictedVisibleForRoles {} -> {}",
                    child.id,
                    childVisibility.tenantId, recalculated.tenantId,
                    childVisibility.visibleForRoles, recalculated.visibleForRoles,
                    childVisibility.restrictedVisibleForRoles, recalculated.restrictedVisibleForRoles,
                )

                // The entity fields are overwritten in place, and saveAllAndFlush below persists
                // them. Tenant id is stored as its raw value, while Solr receives the canonical
                // form.
                child.visibleByParentId = recalculated.visibleByParentId?.toCanonicalId()
                child.visibleForRoles = recalculated.visibleForRoles.toTypedArray()
                child.restrictedVisibleForRoles = recalculated.restrictedVisibleForRoles.toTypedArray()
                child.useRestrictedVisibility = recalculated.useRestrictedVisibility
                child.tenantId = recalculated.tenantId?.value

                recalculated to child
            } else {
                if (LOG.isDebugEnabled) {
                    LOG.debug("Visibility recalculation skipped for {} because it is already consistent.", child.id)
                }
                null
            }
        }

        // The pending flag is cleared for every row in the batch, whether it changed or not, so
        // already-consistent rows are not picked up again. It is saved before the children are
        // marked below, so a child in this same batch stays pending.
        batch.forEach { it.visibilityRecalcPending = false }
        solrDocumentVisibilityRepository.saveAllAndFlush(batch)

        // Only visibility fields are sent, through atomic updates, so the other fields of the Solr
        // document stay as they are.
        if (recalculatedUpdates.isNotEmpty()) {
            val updatedVisibilities = recalculatedUpdates.map { it.first }
            addSolrDocuments(justSocialSolrCore, toSolrDocuments(updatedVisibilities))
            // cascade propagation to children must use parent source ids.
            val parentChangedIds = updatedVisibilities.mapTo(mutableSetOf()) { it.id.toCanonicalId() }
            // The count returned by this marking is not needed here. Flagged children are picked
            // up by a later batch, which carries the change one more level down.
            solrDocumentVisibilityRepository.markVisibilityRecalcPendingByParentIds(parentChangedIds)
        }

        // Counts changed rows only. A batch in which every row was already consistent returns 0
        // even though all of its pending flags were cleared.
        return recalculatedUpdates.size.toLong()
    }

    // Pairs a core name with its client and two counters. Deletions are added to the successful
    // count too, so it counts every document operation Solr accepted, not only adds.
    class SolrCore(
        val coreName: String,
        val client: SolrClient,
        meterRegistry: MeterRegistry
    ) {
        /**
         * The counters are updated by the add and delete helpers, and the gauges below read them
         * on demand.
         */
        val successfulIndexedDocumentCount: AtomicLong = AtomicLong(0)
        val failedIndexedDocumentCount: AtomicLong = AtomicLong(0)

        init {
            // Gauge names embed the core name, for example
            // "just.search-service.index.justsocial.successfulIndexedDocuments". The description
            // records the moment the core object was built, because the counts start there.
            Gauge.builder("just.search-service.index.$coreName.successfulIndexedDocuments") { successfulIndexedDocumentCount.get() }
                .description("Count of successfully indexed documents since ${Instant.now()}")
                .baseUnit("Document")
                .register(meterRegistry)
            Gauge.builder("just.search-service.index.$coreName.failedIndexedDocuments") { failedIndexedDocumentCount.get() }
                .description("Count of failed indexed documents since ${Instant.now()}")
                .baseUnit("Document")
                .register(meterRegistry)
        }
    }

    // When called through the Spring proxy, this runs on an async executor. All existing chunks
    // are deleted first, and every Solr document is then streamed and re-ingested in lists of
    // embeddingReindexChunkSize. With 650 documents and a size of 300, the batches are 300, 300
    // and 50, logged as #1 to #3 with a running total of 650.
    @Async
    open fun reindexEmbeddingsAsync(): CompletableFuture<Void> {
        // Any Throwable, including one from the initial delete, is turned into an exceptionally
        // completed future instead of propagating to the caller. Chunks ingested before a failure
        // stay in place.
        return try {
            LOG.info("Embeddings reindex started.")
            contentChunkService.deleteAllContentChunks()
            LOG.info("Existing content chunks cleared.")
            var totalDocs = 0
            val start = System.currentTimeMillis()
            searchService.streamAllSolrDocuments(embeddingReindexChunkSize)
                .chunked(embeddingReindexChunkSize) { it.toList() }
                .forEachIndexed { batchIndex, documents ->
                    totalDocs += documents.size
                    // The multi-valued content is joined with newlines. A type string that matches
                    // no SearchType name becomes null instead of aborting the batch.
                    contentChunkService.ingestDocuments(documents.asSequence().map { doc ->
                        ContentChunkService.Companion.SourceDoc(
                            sourceDocId = doc.id,
                            content = doc.content.joinToString("\n"),
                            documentName = doc.name,
                            type = runCatching { SearchType.valueOf(doc.type) }.getOrNull(),
                        )
                    })
                    LOG.info("Queued {} documents for embedding (batch #{}). Running total: {}.", documents.size, batchIndex + 1, totalDocs)
                }
            val tookMs = System.currentTimeMillis() - start
            LOG.info("Embeddings reindex completed: {} documents queued in {} ms.", totalDocs, tookMs)
            CompletableFuture.completedFuture(null)
        } catch (t: Throwable) {
            LOG.error("Embeddings reindex failed.", t)
            CompletableFuture<Void>().apply {
                completeExceptionally(t)
            }
        }
    }

    // Removes the documents and their direct children from Solr, then the matching rows and the
    // rows whose visibility parent is one of the ids. Grandchildren are not removed by this call.
    @Transactional
    open fun deleteSolrDocuments(ids: List<SearchableId>) {
        if (ids.isEmpty()) {
            return
        }

        val canonicalIds = ids.map { it.toCanonicalId() }
        // Deleting children by query runs after the documents' own deletion, and its non-IO
        // failures are only logged, so the row deletes below still run.
        deleteSolrDocuments(justSocialSolrCore, canonicalIds)
        deleteSolrDocumentsByParentIds(justSocialSolrCore, canonicalIds)
        solrDocumentVisibilityRepository.deleteAllById(canonicalIds)
        solrDocumentVisibilityRepository.deleteAllByVisibleByParentIdIn(canonicalIds.toSet())
    }

    // Clears the visibility rows and the Solr documents of one type and commits, so the core no
    // longer holds that type when the queue starts refilling it. The query matches the enum name,
    // for example "type:NEWS" for an entry named NEWS.
    @Transactional
    open fun reindex(type: SearchType) {
        LOG.info("Reindex for $type triggered")
        INDEX_LOG.debug("Reindex for {} triggered", type)
        solrDocumentVisibilityRepository.deleteAllByType(type)
        justSocialCoreLeaderSolrClient.deleteByQuery("type:$type")
        justSocialCoreLeaderSolrClient.commit()

        solrIndexQueue.reindex(listOf(type))
    }

    // Not transactional, unlike reindex(type). It empties the whole table and the whole core, then
    // queues every type in ascending indexOrder.
    open fun reindexAll() {
        LOG.info("Reindex all triggered")
        INDEX_LOG.debug("Reindex all triggered")
        solrDocumentVisibilityRepository.deleteAllInBatch()
        justSocialCoreLeaderSolrClient.deleteByQuery("*:*")
        justSocialCoreLeaderSolrClient.commit()

        solrIndexQueue.reindex(SearchType.entries.sortedBy { it.indexOrder })
    }

    // Sends all documents in one request without committing. If Solr rejects the batch for a
    // non-IO reason, each document is retried alone so that one bad document does not drop the
    // rest. IO-caused errors, and IOExceptions thrown directly by the client, propagate to the
    // caller.
    private fun addSolrDocuments(core: SolrCore, documents: List<SolrInputDocument>) {
        if (documents.isEmpty()) {
            return
        }
        try {
            core.client.add(documents)
            // The success counter is raised only after the whole batch was accepted. On fallback,
            // the per-document method counts instead, so no document is counted twice.
            core.successfulIndexedDocumentCount.addAndGet(documents.size.toLong())
            if (LOG.isDebugEnabled) {
                LOG.debug("Successfully added documents with ids: {}", documents.map { it["id"] }.joinToString(", "))
            }

            if (INDEX_LOG.isDebugEnabled) {
                documents.chunked(100).forEachIndexed { index, chunk ->
                    INDEX_LOG.debug(
                        "ADDED TO SOLR (Log-chunk {} of {} total elements): {}",
                        index,
                        documents.size,
                        chunk.map { it["id"] }.joinToString(", ")
                    )
                }
            }
        } catch (e: SolrServerException) {
            // An IOException cause means Solr could not be reached, and retrying each document
            // would fail the same way, so the error is rethrown.
            if (e.cause is IOException) {
                throw e
            }
            LOG.warn(
                "Batch adding of ${documents.size} documents for solr core ${core.coreName} failed. Try to add documents individually.",
                e
            )
            addSolrDocumentsIndividually(core, documents)
        }
    }

    // A rejected document is logged and counted as failed, and the loop goes on. An IO-caused
    // error stops the loop, leaving the documents before it added.
    private fun addSolrDocumentsIndividually(core: SolrCore, documents: List<SolrInputDocument>) {
        for (document in documents) {
            try {
                core.client.add(document)
                core.successfulIndexedDocumentCount.incrementAndGet()
                if (LOG.isDebugEnabled) {
                    LOG.debug("Successfully added document with id: ${document["id"]}")
                }
            } catch (e: SolrServerException) {
                if (e.cause is IOException) {
                    throw e
                }
                val field = document["id"]
                LOG.error("Failed to index solr document for ${field?.value} in solr core ${core.coreName}", e)
                core.failedIndexedDocumentCount.incrementAndGet()
            }
        }
    }

    // Same fallback scheme as adding: one batched deleteById, then one id at a time on a non-IO
    // SolrServerException. Each accepted delete raises the success counter.
    private fun deleteSolrDocuments(core: SolrCore, ids: List<String>) {
        if (ids.isEmpty()) {
            return
        }
        try {
            core.client.deleteById(ids)
            core.successfulIndexedDocumentCount.addAndGet(ids.size.toLong())

            if (INDEX_LOG.isDebugEnabled) {
                ids.chunked(100).forEachIndexed { index, chunk ->
                    INDEX_LOG.debug(
                        "DELETED FROM SOLR (Log-chunk {} of {} total elements): {}",
                        index,
                        ids.size,
                        chunk.joinToString(", "))
                }
            }
        } catch (e: SolrServerException) {
            if (e.cause is IOException) {
                throw e
            }
            LOG.warn(
                "Batch deletion of ${ids.size} documents for solr core ${core.coreName} failed. Try to delete documents individually.",
                e
            )
            deleteSolrDocumentsIndividually(core, ids)
        }
    }

    // Deletes every document whose parent_id or visible_by_parent_id equals any of the ids. With
    // mm=1, a single matching term is enough despite q.op=AND. Each id is escaped, so ids "a:1"
    // and "b" become the query text "a\:1 b". There is no one-by-one fallback and no counter
    // update here.
    private fun deleteSolrDocumentsByParentIds(core: SolrCore, ids: List<String>) {
        if (ids.isEmpty()) {
            return
        }
        try {
            core.client.deleteByQuery("{!edismax q.op=AND qf='parent_id visible_by_parent_id' mm=1}${
                ids.joinToString(" ") { ClientUtils.escapeQueryChars(it) }
            }")
        } catch (e: SolrServerException) {
            if (e.cause is IOException) {
                throw e
            }
            LOG.error(
                "Batch deletion of children documents for solr core ${core.coreName} failed. Skip deletion of children.",
                e
            )
        }
    }

    // Counterpart of addSolrDocumentsIndividually for deletions, with the same counting and the
    // same rethrow on IO causes.
    private fun deleteSolrDocumentsIndividually(core: SolrCore, ids: List<String>) {
        for (id in ids) {
            try {
                core.client.deleteById(id)
                core.successfulIndexedDocumentCount.incrementAndGet()
            } catch (e: SolrServerException) {
                if (e.cause is IOException) {
                    throw e
                }
                LOG.error("Failed to delete solr document $id from solr core ${core.coreName}", e)
                core.failedIndexedDocumentCount.incrementAndGet()
            }
        }
    }

    // Keeps the entries whose stored visibility is absent or not equal, so new documents are
    // always included.
    private fun filterChangedVisibility(
        calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>,
        currentSolrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
    ): Map<SearchableId, SolrVisibilitySearchResult> {
        return calculatedVisibilities.filter { (key, value) ->
            currentSolrVisibilities[key] != value
        }
    }

    // The ids are canonical strings and the result is keyed by the SearchableId that the entity
    // mapping produces. Ids without a row are simply missing from the map.
    private fun loadSolrVisibilities(
        ids: Set<String>
    ): Map<SearchableId, SolrVisibilitySearchResult> {
        return solrDocumentVisibilityRepository.findAllById(ids)
            .map { it.toSolrVisibilitySearchResult() }
            .associateBy { it.id }
    }

    companion object {
        /**
         * Dispatches on the concrete document kind. Only full and metadata updates carry
         * visibility fields, and a content update sends its id and content alone.
         */
        private fun JustSocialSolrDocument.toSolrDocument(calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>): SolrInputDocument {
            return when (this) {
                is JustSocialFullUpdateSolrDocument -> this.toSolrDocument(calculatedVisibilities)
                is JustSocialMetadataAtomicUpdateSolrDocument -> this.toSolrDocument(calculatedVisibilities)
                is JustSocialContentAtomicUpdateSolrDocument -> this.toSolrDocument()
            }
        }

        /**
         * A plain full document: Solr replaces any stored document with the same id. Visibility
         * fields come from the calculated map, not from the document itself, and searchable and
         * additional fields become dynamic fields named with the prefixes "searchable_fields_" and
         * "additional_fields_".
         */
        private fun JustSocialFullUpdateSolrDocument.toSolrDocument(calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>): SolrInputDocument {
            val document = SolrInputDocument()
            document.setField("id", this.id.toCanonicalId())
            document.setField("type", this.type.name)
            document.setField("name", this.name)
            document.setField("name_sort", this.nameSort)
            document.setField("just_app_id", this.app.name)
            val calculatedVisibility = calculatedVisibilities[this.id]
            document.setField("tenant_id", calculatedVisibility?.tenantId?.toCanonicalId())
            document.setField("content", this.content)
            document.setField("tags", this.tags ?: listOf())
            document.setField("publication_date", Date.from(this.publicationDate))
            document.setField("modify_date", Date.from(this.modifiedDate))
            document.setField("parent_id", this.parentId?.toCanonicalId())
            document.setField("visible_for_roles", calculatedVisibilities[this.id]?.visibleForRoles)
            document.setField(
                "restricted_visible_for_roles",
                calculatedVisibilities[this.id]?.restrictedVisibleForRoles
            )
            document.setField("use_restricted_visibility", calculatedVisibilities[this.id]?.useRestrictedVisibility ?: false)
            document.setField("visible_by_parent_id", calculatedVisibilities[this.id]?.visibleByParentId?.toCanonicalId())
            this.searchableFields.forEach {
                document.setField("searchable_fields_${it.key}", it.value)
            }
            this.additionalFields.forEach {
                document.setField("additional_fields_${it.key}", it.value)
            }
            return document
        }

        /**
         * Same fields as the full update except content, each sent as an atomic set, so the stored
         * content is kept. A null value in an atomic set removes that field in Solr, so for
         * example a missing parent id clears parent_id.
         */
        private fun JustSocialMetadataAtomicUpdateSolrDocument.toSolrDocument(calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>): SolrInputDocument {
            val document = SolrInputDocument()
            document.setField("id", this.id.toCanonicalId())
            setFieldAtomic(document, "type", this.type.name)
            setFieldAtomic(document, "name", this.name)
            setFieldAtomic(document, "name_sort", this.nameSort)
            setFieldAtomic(document, "just_app_id", this.app.name)
            val calculatedVisibility = calculatedVisibilities[this.id]
            setFieldAtomic(document, "tenant_id", calculatedVisibility?.tenantId?.toCanonicalId())
            setFieldAtomic(document, "tags", this.tags ?: listOf())
            setFieldAtomic(document, "publication_date", Date.from(this.publicationDate))
            setFieldAtomic(document, "modify_date", Date.from(this.modifiedDate))
            setFieldAtomic(document, "parent_id", this.parentId?.toCanonicalId())
            setFieldAtomic(document, "visible_for_roles", calculatedVisibilities[this.id]?.visibleForRoles)
            setFieldAtomic(
                document,
                "restricted_visible_for_roles",
                calculatedVisibilities[this.id]?.restrictedVisibleForRoles
            )
            setFieldAtomic(document, "use_restricted_visibility", calculatedVisibilities[this.id]?.useRestrictedVisibility ?: false)
            setFieldAtomic(document, "visible_by_parent_id", calculatedVisibilities[this.id]?.visibleByParentId?.toCanonicalId())

            this.searchableFields.forEach {
                setFieldAtomic(document, "searchable_fields_${it.key}", it.value)
            }
            this.additionalFields.forEach {
                setFieldAtomic(document, "additional_fields_${it.key}", it.value)
            }
            return document
        }

        /**
         * Atomic update of content only, which leaves metadata and visibility untouched.
         */
        private fun JustSocialContentAtomicUpdateSolrDocument.toSolrDocument(): SolrInputDocument {
            val document = SolrInputDocument()
            document.setField("id", this.id.toCanonicalId())
            setFieldAtomic(document, "content", this.content)
            return document
        }

        /**
         * Content-only updates carry no visibility data, so these accessors return null or false
         * for them. A null makes calculateSolrVisibility fall back to the parent's values.
         */
        fun JustSocialSolrDocument.getVisibleByParentId(): SearchableId? {
            return when (this) {
                is JustSocialMetadataAtomicUpdateSolrDocument -> visibleByParentId
                is JustSocialFullUpdateSolrDocument -> visibleByParentId
                is JustSocialContentAtomicUpdateSolrDocument -> null
            }
        }

        private fun JustSocialSolrDocument.getVisibleForRoles(): Set<String>? {
            return when (this) {
                is JustSocialMetadataAtomicUpdateSolrDocument -> visibleForRoles
                is JustSocialFullUpdateSolrDocument -> visibleForRoles
                is JustSocialContentAtomicUpdateSolrDocument -> null
            }
        }

        private fun JustSocialSolrDocument.getRestrictedVisibleForRoles(): Set<String>? {
            return when (this) {
                is JustSocialMetadataAtomicUpdateSolrDocument -> restrictedVisibleForRoles
                is JustSocialFullUpdateSolrDocument -> restrictedVisibleForRoles
                is JustSocialContentAtomicUpdateSolrDocument -> null
            }
        }

        private fun JustSocialSolrDocument.isRestricted(): Boolean {
            return when (this) {
                is JustSocialMetadataAtomicUpdateSolrDocument -> visibilityRestricted
                is JustSocialFullUpdateSolrDocument -> visibilityRestricted
                is JustSocialContentAtomicUpdateSolrDocument -> false
            }
        }

        private fun JustSocialSolrDocument.getTenantId(): TenantId? {
            return when (this) {
                is JustSocialMetadataAtomicUpdateSolrDocument -> tenantId
                is JustSocialFullUpdateSolrDocument -> tenantId
                is JustSocialContentAtomicUpdateSolrDocument -> null
            }
        }

        /**
         * A null type here is what later keeps content-only updates out of the visibility table.
         */
        private fun JustSocialSolrDocument.getType(): SearchType? {
            return when (this) {
                is JustSocialMetadataAtomicUpdateSolrDocument -> type
                is JustSocialFullUpdateSolrDocument -> type
                is JustSocialContentAtomicUpdateSolrDocument -> null
            }
        }

        /**
         * Null for metadata updates, which are therefore skipped when content is queued for
         * chunking.
         */
        private fun JustSocialSolrDocument.getContent(): String? {
            return when (this) {
                is JustSocialFullUpdateSolrDocument -> content
                is JustSocialContentAtomicUpdateSolrDocument -> content
                is JustSocialMetadataAtomicUpdateSolrDocument -> null
            }
        }

        private fun JustSocialSolrDocument.getName(): String? {
            return when (this) {
                is JustSocialFullUpdateSolrDocument -> name
                is JustSocialMetadataAtomicUpdateSolrDocument -> name
                is JustSocialContentAtomicUpdateSolrDocument -> null
            }
        }

        /**
         * Wraps the value as a map such as {"set": ["a","b"]}, which SolrJ sends as an atomic
         * update that replaces only this field.
         */
        private fun setFieldAtomic(document: SolrInputDocument, name: String, value: Any?) {
            document.setField(name, mapOf("set" to value))
        }

        /**
         * Example: a document with no roles of its own and parent P, where P has
         * useRestrictedVisibility true, restricted roles {"hr"}, visible roles {"all"} and tenant
         * T, gets visible {"hr"}, restricted {"hr"} and tenant T. If the parent id has no row, the
         * result is empty sets and the document's own tenant or null. useRestrictedVisibility is
         * never inherited.
         */
        private fun calculateSolrVisibility(
            doc: JustSocialSolrDocument,
            solrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
        ): SolrVisibilitySearchResult {
            val type = doc.getType()

            // The document's own values win; missing values are inherited from the visibility parent.
            val visibleByParentId = doc.getVisibleByParentId()
            val parentSolrVisibility = visibleByParentId?.let { solrVisibilities[it] }
            val usePredecessorRestrictedVisibility = parentSolrVisibility?.useRestrictedVisibility ?: false
            return SolrVisibilitySearchResult(
                id = doc.id,
                type = type,
                visibleByParentId = visibleByParentId,
                visibleForRoles = doc.getVisibleForRoles()
                    ?: if (usePredecessorRestrictedVisibility) {
                        // The !! cannot throw here, since the flag is true only when a parent row
                        // was found.
                        parentSolrVisibility!!.restrictedVisibleForRoles
                    } else {
                        parentSolrVisibility?.visibleForRoles ?: setOf()
                    },
                restrictedVisibleForRoles = doc.getRestrictedVisibleForRoles() ?: parentSolrVisibility?.restrictedVisibleForRoles ?: setOf(),
                useRestrictedVisibility = doc.isRestricted(),
                tenantId = doc.getTenantId() ?: parentSolrVisibility?.tenantId
            )
        }

        /**
         * Recomputes a stored row. Unlike the document overload, it ignores the row's own roles
         * and tenant and takes them all from the parent, keeping only the row's own restricted
         * flag. A row whose parent id is null or has no row ends with empty role sets and a null
         * tenant.
         */
        private fun calculateSolrVisibility(
            visibility: SolrVisibilitySearchResult,
            solrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
        ): SolrVisibilitySearchResult {
            val parentSolrVisibility = visibility.visibleByParentId?.let { solrVisibilities[it] }
            val usePredecessorRestrictedVisibility = parentSolrVisibility?.useRestrictedVisibility ?: false

            return SolrVisibilitySearchResult(
                id = visibility.id,
                type = visibility.type,
                visibleByParentId = visibility.visibleByParentId,
                visibleForRoles = if (usePredecessorRestrictedVisibility) {
                    parentSolrVisibility!!.restrictedVisibleForRoles
                } else {
                    parentSolrVisibility?.visibleForRoles ?: setOf()
                },
                restrictedVisibleForRoles = parentSolrVisibility?.restrictedVisibleForRoles ?: setOf(),
                useRestrictedVisibility = visibility.useRestrictedVisibility,
                tenantId = parentSolrVisibility?.tenantId
            )
        }

        /**
         * Builds atomic updates that touch only the five visibility fields of each document, for
         * rows changed by recalculation.
         */
        private fun toSolrDocuments(visibilities: List<SolrVisibilitySearchResult>): List<SolrInputDocument> {
            return visibilities.map { visibility ->
                val document = SolrInputDocument()
                document.setField("id", visibility.id.toCanonicalId())
                setFieldAtomic(document, "visible_for_roles", visibility.visibleForRoles)
                setFieldAtomic(document, "restricted_visible_for_roles", visibility.restrictedVisibleForRoles)
                setFieldAtomic(document, "use_restricted_visibility", visibility.useRestrictedVisibility)
                setFieldAtomic(document, "visible_by_parent_id", visibility.visibleByParentId?.toCanonicalId())
                setFieldAtomic(document, "tenant_id", visibility.tenantId?.toCanonicalId())
                document
            }
        }

        /**
         * Turns calculated visibilities into table rows, skipping those without a type. Roles are
         * trimmed, so " admin" is stored as "admin". Any row with a visibility parent starts
         * pending, so it gets recalculated against the parent at least once.
         */
        private fun toDbSolrDocumentVisibilities(visibilities: Collection<SolrVisibilitySearchResult>): List<DbSolrDocumentVisibility> {
            return visibilities
                .mapNotNull { visibility ->
                    val type = visibility.type ?: return@mapNotNull null
                    val visibleByParentSourceId = visibility.visibleByParentId?.toCanonicalId()
                    val visibleForRoles = visibility.visibleForRoles.map { it.trim() }.toTypedArray()
                    val restrictedRoles = visibility.restrictedVisibleForRoles.map { it.trim() }.toTypedArray()
                    val tenantId = visibility.tenantId?.value
                    DbSolrDocumentVisibility(
                        id = visibility.id.toCanonicalId(),
                        type = type,
                        visibleByParentId = visibleByParentSourceId,
                        visibleForRoles = visibleForRoles,
                        restrictedVisibleForRoles = restrictedRoles,
                        useRestrictedVisibility = visibility.useRestrictedVisibility,
                        tenantId = tenantId,
                        visibilityRecalcPending = visibility.visibleByParentId != null,
                        createdAt = Instant.now(),
                        updatedAt = Instant.now(),
                    )
                }
        }
    }
}
