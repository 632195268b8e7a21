/*
 * Keeps a Solr core and a repository of per-document visibility rows in step. Incoming documents
 * get a visibility that is either their own or inherited from a parent's stored row. Solr and the
 * repository are written in one transaction. When a stored visibility changes, the children and
 * grandchildren that inherit from it are recomputed in batches and pushed to Solr as atomic
 * updates. Deletes remove the documents, their direct children in Solr, and the matching rows;
 * reindexing clears index and rows before handing the types to the index queue. Batch Solr calls
 * fall back to per-document calls on non-network errors, and the results are tracked in per-core
 * gauges.
 */
package de.braretix.search.business

import com.google.common.annotations.VisibleForTesting

import de.braretix.search.business.model.SolrVisibilitySearchResult
import de.braretix.search.persistence.SolrDocumentVisibilityRepository
import de.braretix.search.persistence.model.DbSolrDocumentVisibility
import de.braretix.search.persistence.model.DbSolrDocumentVisibility.Companion.toSolrVisibilitySearchResult
import de.braretix.search.persistence.model.SolrDocumentVisibility.Companion.toSolrVisibilitySearchResult
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import de.braretix.search.util.chunked

import io.micrometer.core.instrument.Gauge
import io.micrometer.core.instrument.MeterRegistry

import java.io.IOException
import java.time.Instant
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrServerException
import org.apache.solr.client.solrj.util.ClientUtils
import org.apache.solr.common.SolrInputDocument
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The leader client is used in two ways: wrapped in justSocialSolrCore for adds and deletes, and
 * directly for the reindex delete-by-query and commit calls.
 */
@Service
class SolrIndexService(
    @Qualifier("justSocialCoreLeaderSolrClient")
    private val justSocialCoreLeaderSolrClient: SolrClient,
    private val solrIndexQueue: SolrIndexQueue,
    private val solrDocumentVisibilityRepository: SolrDocumentVisibilityRepository,
    meterRegistry: MeterRegistry
) {
    private val LOG = LoggerFactory.getLogger(SolrIndexService::class.java)
    /**
     * A separate named logger that, at debug level, records a per-document trail of what was
     * retrieved, added and deleted.
     */
    private val INDEX_LOG = LoggerFactory.getLogger("de.braretix.search.index.log")

    /**
     * Wraps the leader client together with its success and failure counters; it is internal so
     * tests can read the counters.
     */
    @VisibleForTesting
    internal val justSocialSolrCore =
        SolrCore("justsocial", justSocialCoreLeaderSolrClient, meterRegistry)

    @Transactional
    fun indexSolrDocuments(docs: List<JustSocialSolrDocument>) {
        if (docs.isEmpty()) {
            return
        }
        if (INDEX_LOG.isDebugEnabled) {
            docs.chunked(100).forEachIndexed { chunkIndex, chunk ->
                INDEX_LOG.debug(
                    "INDEX DOCS RETRIEVE (Log-chunk {} of {} total elements): {}",
                    chunkIndex,
                    docs.size,
                    chunk.joinToString(",") { "${it.indexType}:${it.id}}" })
            }
        }

        LOG.info("Updating indexed documents: " + docs.size)
        if (LOG.isDebugEnabled) {
            LOG.debug("Updating index for " + docs.map { it.id })
        }

        // Both the documents' own ids and their parents' ids become canonical strings. One
        // repository query then loads the documents' previous rows and the parent rows needed for
        // inheritance.
        val newDocumentIds = docs.mapTo(mutableSetOf()) { it.id.toCanonicalId() }
        val newVisibleByParentIds =
            docs.mapNotNullTo(mutableSetOf()) { it.getVisibleByParentId()?.toCanonicalId() }
        val ids = newDocumentIds + newVisibleByParentIds
        // Parents are looked up only among stored rows, not among documents in this batch. A child
        // that arrives together with its parent first inherits the parent's previous row; the
        // parent's new values reach it later through updateChildrenVisibilities.
        val solrVisibilities = loadSolrVisibilities(ids)
        // Content-only atomic updates carry no visibility data and get no entry. If two documents
        // share an id, associateBy keeps the last one, and both are then converted with that
        // visibility.
        val calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult> = docs
            .filterNot { it is JustSocialContentAtomicUpdateSolrDocument }
            .map { calculateSolrVisibility(it, solrVisibilities) }
            .associateBy { it.id }

        // A document with no stored row yields null from the lookup, so a newly seen document
        // always counts as changed and triggers a search for children.
        val changedVisibilities = calculatedVisibilities
            .filterChangedVisibility(solrVisibilities)

        // Every document, content-only updates included, is sent. Full and metadata documents read
        // their role and tenant fields from calculatedVisibilities.
        addSolrDocuments(justSocialSolrCore, docs
            .map { toSolrDocument(it, calculatedVisibilities) }
        )

        // Visibilities whose type is null are skipped here. Content-only atomic updates get no
        // calculated visibility above, so a content update neither stores a visibility row nor
        // counts as a changed parent.
        solrDocumentVisibilityRepository
            .saveAllAndFlush(calculatedVisibilities.values.toDbSolrDocumentVisibilities())

        LOG.debug("${docs.size} solr docs updated to solr successfully.")

        // This runs after saveAllAndFlush, so children stored in this same batch are found by the
        // repository stream and corrected against their parent's new values.
        changedVisibilities.updateChildrenVisibilities()
    }

    /**
     * Starts propagation with updateGrandChildren = true, so changes reach at most two levels
     * below the changed documents. It times the whole propagation and logs the summary only when
     * the recursion produced one.
     */
    private fun Map<SearchableId, SolrVisibilitySearchResult>.updateChildrenVisibilities() {
        if (isEmpty()) {
            return
        }
        val start = System.currentTimeMillis()
        val logSummaryBuilder = updateChildrenVisibilities(this, true)
        val updateTimeInMillis = System.currentTimeMillis() - start
        logSummaryBuilder?.let {
            LOG.info("Visibilities of children updated ($updateTimeInMillis ms):\n$it")
        }
    }

    /**
     * Recomputes the stored children of the changed parents, writes only those whose visibility
     * differs, and optionally recurses once more. Summary lines are collected in
     * logSummaryBuilder, indented by depth.
     */
    private fun updateChildrenVisibilities(
        changedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>,
        updateGrandChildren: Boolean,
        depth: Int = 0,
        logSummaryBuilder: StringBuilder = StringBuilder()
    ): StringBuilder? {
        // A null result tells the caller there was nothing to propagate and nothing to log.
        if (changedVisibilities.isEmpty()) {
            return null
        }
        var childrenUpdatedCount = 0
        // This is a lazy stream of every stored row whose visibleByParentId is one of the changed
        // parents' canonical ids.
        val childrenVisibilities = getChildrenVisibility(changedVisibilities.keys)
        val childLogSummary = StringBuilder()
        // Children are processed in chunks of 1000, and each chunk is written to Solr and the
        // repository before the next chunk is read.
        childrenVisibilities.chunked(1000).forEach { childrenVisibilityBatch ->
            val childrenChangedVisibilities = childrenVisibilityBatch.mapNotNull {
                // The child is rebuilt from its parent's new entry in changedVisibilities. Roles,
                // restricted roles and tenant come from the parent; only id, type, parent link and
                // the child's restricted flag are kept. Children that compare equal are dropped,
                // so they cause no write.
                val calculatedVisibility = calculateSolrVisibility(it, changedVisibilities)
                if (it != calculatedVisibility) {
                    calculatedVisibility
                } else {
                    null
                }
            }
            // Children receive atomic updates of their visibility fields only, so their other
            // indexed fields stay as they are.
            addSolrDocuments(justSocialSolrCore,
                childrenChangedVisibilities.toSolrDocuments())
            solrDocumentVisibilityRepository
                .saveAllAndFlush(childrenChangedVisibilities.toDbSolrDocumentVisibilities())
            childrenUpdatedCount += childrenChangedVisibilities.size
            if (LOG.isDebugEnabled) {
                logLine(
                    childLogSummary,
                    depth,
                    "* Batch of ${childrenChangedVisibilities.size} children visibilities " +
                            "${childrenChangedVisibilities.groupingBy { it.id.type }.eachCount()} updated."
                )
            }
            if (LOG.isTraceEnabled) {
                childrenChangedVisibilities
                    .groupBy { it.visibleByParentId }
                    .map { "${it.key} --> ${it.value.map { v -> v.id }}" }
                    .forEach {
                        logLine(childLogSummary, depth, it)
                    }
            }
            // The children that changed in this batch become the parents of a nested call. Because
            // that call passes false, great-grandchildren are not updated. The nested call writes
            // its lines into childLogSummary one indent level deeper.
            if (updateGrandChildren) {
                updateChildrenVisibilities(
                    childrenChangedVisibilities.associateBy { it.id },
                    updateGrandChildren = false,
                    depth = depth + 1,
                    logSummaryBuilder = childLogSummary
                )
            }
        }
        // The parent summary line is written only after every batch has run, because it needs the
        // final childrenUpdatedCount.
        logLine(
            logSummaryBuilder,
            depth,
            "${changedVisibilities.size} parent visibilities " +
                    "${changedVisibilities.keys.groupingBy { it.type }.eachCount()}" +
                    " changes cause updating visibilities of $childrenUpdatedCount children."
        )
        if (LOG.isTraceEnabled) {
            val rootParents = changedVisibilities.filter { it.value.visibleByParentId == null }
            val parents = changedVisibilities.filter { it.value.visibleByParentId != null }
            logLine(logSummaryBuilder, depth, "Root Parent ids: " + rootParents.keys)
            logLine(logSummaryBuilder, depth, "Parents ids: " + parents.keys)
        }
        // Child lines are kept only when at least one child changed. They follow the parent line,
        // so the output reads as a tree, with two spaces per level.
        if (childrenUpdatedCount > 0) {
            logSummaryBuilder.append(childLogSummary)
        }
        // The result is non-null whenever the input map was non-empty. The nested call's return
        // value is not used, because that call already appended into its caller's childLogSummary.
        return logSummaryBuilder
    }

    @Transactional
    fun deleteSolrDocuments(ids: List<SearchableId>) {
        // An empty list returns before any Solr or repository call is made.
        if (ids.isEmpty()) {
            return
        }
        val canonicalIds = ids
            .map { it.toCanonicalId() }

        // The documents are deleted first, then their children in Solr, then the stored rows, both
        // the rows with these ids and the rows naming them as their visible-by parent.
        deleteSolrDocuments(justSocialSolrCore, canonicalIds)
        // This query only reaches direct children; a grandchild whose fields name the child rather
        // than the deleted document is not matched.
        deleteSolrDocumentsByParentIds(justSocialSolrCore, canonicalIds)
        solrDocumentVisibilityRepository.deleteAllById(canonicalIds)
        solrDocumentVisibilityRepository.deleteAllByVisibleByParentIdIn(canonicalIds.toSet())
    }

    @Transactional
    fun reindex(type: SearchType) {
        LOG.info("Reindex for $type triggered")
        INDEX_LOG.debug("Reindex for {} triggered", type)
        // The type's rows and Solr documents are removed and committed before the queue is asked
        // to reindex, so the index for that type starts empty.
        solrDocumentVisibilityRepository.deleteAllByType(type)
        // The type name is inserted unescaped into the query; the commit makes the deletion
        // visible before the reindex begins.
        justSocialCoreLeaderSolrClient.deleteByQuery("type:$type")
        justSocialCoreLeaderSolrClient.commit()
        solrIndexQueue.reindex(listOf(type))
    }

    fun reindexAll() {
        LOG.info("Reindex all triggered")
        INDEX_LOG.debug("Reindex all triggered")
        // All visibility rows are removed in one batch statement, and every document in the core
        // is deleted.
        solrDocumentVisibilityRepository.deleteAllInBatch()
        justSocialCoreLeaderSolrClient.deleteByQuery("*:*")
        justSocialCoreLeaderSolrClient.commit()
        // Types are handed over sorted by indexOrder. Inherited visibility is looked up from rows
        // that are already stored, so the order in which types come back through
        // indexSolrDocuments decides what children can inherit.
        solrIndexQueue.reindex(SearchType.entries.sortedBy { it.indexOrder })
    }

    // only solr servers with problems in the network connections will throw an exception
    private fun addSolrDocuments(core: SolrCore, documents: List<SolrInputDocument>) {
        // An empty list returns before any Solr request is made.
        if (documents.isEmpty()) {
            return
        }

        try {
            // All documents go in one request. The success counter grows by the batch size only
            // after that request has returned.
            core.client.add(documents)
            core.successfulIndexedDocumentCount.addAndGet(documents.size.toLong())
            if (LOG.isDebugEnabled) {
                LOG.debug(
                    "Successfully added documents with ids: {}",
                    documents.map { it.get("id") }.joinToString(", ")
                )
            }
            if (INDEX_LOG.isDebugEnabled) {
                documents.chunked(100).forEachIndexed { chunkIndex, chunk ->
                    INDEX_LOG.debug(
                        "ADDED TO SOLR (Log-chunk {} of {} total elements): {}",
                        chunkIndex,
                        documents.size,
                        chunk.map { it.get("id") }.joinToString(", "))
                }
            }
        } catch (e: SolrServerException) {
            // A SolrServerException caused by an IOException is rethrown and leaves the
            // transaction; an IOException thrown directly by add is not caught here at all.
            if (e.cause is IOException) {
                throw e
            }
            LOG.warn(
                "Batch adding of ${documents.size} documents for solr core ${core.coreName} failed. " +
                        "Try to add documents individually.", e
            )
            // Any other Solr error is retried one document at a time, so a single rejected
            // document does not block the others. For example, a batch of 10 with one bad document
            // ends with 9 successes and 1 failure counted.
            addSolrDocumentsIndividually(core, documents)
        }
    }

    // only solr servers with problems in the network connections will throw an exception
    private fun addSolrDocumentsIndividually(core: SolrCore, documents: List<SolrInputDocument>) {
        for (document in documents) {
            try {
                // Each document gets its own request. A rejection is logged and counted, and the
                // loop moves on to the next document.
                core.client.add(document)
                core.successfulIndexedDocumentCount.incrementAndGet()
                if (LOG.isDebugEnabled) {
                    LOG.debug("Successfully added document with id: " + document.get("id"))
                }
            } catch (e: SolrServerException) {
                // A network-caused failure stops the loop at once, so the documents after it are
                // not attempted.
                if (e.cause is IOException) {
                    throw e
                }
                LOG.error(
                    "Failed to index solr document for ${document.get("id")?.value} " +
                            "in solr core ${core.coreName}", e
                )
                core.failedIndexedDocumentCount.incrementAndGet()
            }
        }
    }

    // only solr servers with problems in the network connections will throw an exception
    private fun deleteSolrDocuments(core: SolrCore, ids: List<String>) {
        if (ids.isEmpty()) {
            return
        }
        try {
            // Successful deletes are added to the same success counter that adds use.
            core.client.deleteById(ids)
            core.successfulIndexedDocumentCount.addAndGet(ids.size.toLong())
            if (INDEX_LOG.isDebugEnabled) {
                ids.chunked(100).forEachIndexed { chunkIndex, chunk ->
                    INDEX_LOG.debug(
                        "DELETED FROM SOLR (Log-chunk {} of {} total elements): {}",
                        chunkIndex,
                        ids.size,
                        chunk.joinToString(", "))
                }
            }
        } catch (e: SolrServerException) {
            if (e.cause is IOException) {
                throw e
            }
            LOG.warn(
                "Batch deletion of ${ids.size} documents for solr core ${core.coreName} failed. " +
                        "Try to delete documents individually.", e
            )
            // As with adds, a non-network batch failure falls back to one request per id.
            deleteSolrDocumentsIndividually(core, ids)
        }
    }

    // only solr servers with problems in the network connections will throw an exception
    private fun deleteSolrDocumentsByParentIds(core: SolrCore, ids: List<String>) {
        if (ids.isEmpty()) {
            return
        }
        try {
            // Each id is escaped for Solr query syntax and the ids are joined by spaces. With
            // mm=1, a document matches if parent_id or visible_by_parent_id equals any one of
            // them. For example, ids a and b delete every document whose parent_id or
            // visible_by_parent_id is a or b.
            core.client.deleteByQuery("{!edismax q.op=AND qf='parent_id visible_by_parent_id' mm=1}" +
                    ids.joinToString(" ") { ClientUtils.escapeQueryChars(it) })
        } catch (e: SolrServerException) {
            if (e.cause is IOException) {
                throw e
            }
            // A non-network failure is only logged. There is no per-document fallback and no
            // counter change, and the caller goes on to the repository deletes.
            LOG.error("Batch deletion of children documents for solr core ${core.coreName}" +
                    " failed. Skip deletion of children.", e)
        }
    }

    // only solr servers with problems in the network connections will throw an exception
    private fun deleteSolrDocumentsIndividually(core: SolrCore, ids: List<String>) {
        // Each failure is logged and counted, and deletion continues with the next id.
        for (id in ids) {
            try {
                core.client.deleteById(id)
                core.successfulIndexedDocumentCount.incrementAndGet()
            } catch (e: SolrServerException) {
                if (e.cause is IOException) {
                    throw e
                }
                LOG.error(
                    "Failed to delete solr document $id from solr core ${core.coreName}", e
                )
                core.failedIndexedDocumentCount.incrementAndGet()
            }
        }
    }

    /**
     * Keeps an entry when its stored counterpart is missing or differs according to equals.
     */
    private fun Map<SearchableId, SolrVisibilitySearchResult>.filterChangedVisibility(
        currentSolrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
    ): Map<SearchableId, SolrVisibilitySearchResult> {
        return this
            .filter { (id, visibility) ->
                currentSolrVisibilities[id] != visibility
            }
    }

    /**
     * The SearchableId keys are turned into canonical strings, the form the repository uses for
     * visibleByParentId.
     */
    private fun getChildrenVisibility(parentIds: Set<SearchableId>): Stream<SolrVisibilitySearchResult> {
        val ids = parentIds.mapTo(mutableSetOf()) { it.toCanonicalId() }
        return solrDocumentVisibilityRepository.streamAllByVisibleByParentIdIn(ids)
            .map { it.toSolrVisibilitySearchResult() }
    }

    /**
     * Ids with no stored row are left out of the result, so a lookup for them returns null.
     */
    private fun loadSolrVisibilities(ids: Set<String>): Map<SearchableId, SolrVisibilitySearchResult> {
        return solrDocumentVisibilityRepository.findAllById(ids)
            .map { it.toSolrVisibilitySearchResult() }
            .associateBy { it.id }
    }

    /**
     * Indents each line by two spaces per depth level, so depth 1 gives a two-space indent.
     */
    private fun logLine(builder: StringBuilder, depth: Int, message: String) {
        builder.append("  ".repeat(depth))
        builder.append(message)
        builder.append("\n")
    }

    /**
     * Pairs a client with counters that are exposed as two gauges named after the core.
     */
    internal class SolrCore(
        val coreName: String,
        val client: SolrClient,
        meterRegistry: MeterRegistry
    ) {
        /**
         * Counts each document added or deleted successfully, whether in a batch or one at a time.
         */
        val successfulIndexedDocumentCount = AtomicLong(0)
        /**
         * Counts only documents that were rejected during the one-at-a-time fallback; a failed
         * batch adds nothing here by itself.
         */
        val failedIndexedDocumentCount = AtomicLong(0)

        init {
            // The gauge reads the counter whenever it is sampled. The description embeds the time
            // the core was constructed, since the counters start at zero then.
            Gauge
                .builder(
                    "just.search-service.index.$coreName.successfulIndexedDocuments"
                ) { successfulIndexedDocumentCount.get() }
                .description("Count of successfully indexed documents since ${Instant.now()}")
                .baseUnit("Document")
                .register(meterRegistry)
            Gauge
                .builder(
                    "just.search-service.index.$coreName.failedIndexedDocuments"
                ) { failedIndexedDocumentCount.get() }
                .description("Count of failed indexed documents since ${Instant.now()}")
                .baseUnit("Document")
                .register(meterRegistry)
        }
    }

    companion object {
        /**
         * The when has no else branch, so it compiles only while these three classes cover every
         * JustSocialSolrDocument; adding a subtype forces each such helper here to be updated.
         */
        fun JustSocialSolrDocument.getVisibleByParentId(): SearchableId? {
            return when (this) {
                is JustSocialMetadataAtomicUpdateSolrDocument -> visibleByParentId
                is JustSocialFullUpdateSolrDocument -> visibleByParentId
                is JustSocialContentAtomicUpdateSolrDocument -> null
            }
        }


        /**
         * Chooses the conversion by document kind; only the content-only kind ignores the
         * calculated visibilities.
         */
        private fun toSolrDocument(
            doc: JustSocialSolrDocument,
            calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
        ): SolrInputDocument {
            return when (doc) {
                is JustSocialFullUpdateSolrDocument -> doc.toSolrDocument(calculatedVisibilities)
                is JustSocialMetadataAtomicUpdateSolrDocument -> doc.toSolrDocument(calculatedVisibilities)
                is JustSocialContentAtomicUpdateSolrDocument -> doc.toSolrDocument()
            }
        }

        /**
         * Builds a whole replacement document. If no visibility was calculated for the id, the
         * tenant and role fields are null and use_restricted_visibility is false.
         */
        private fun JustSocialFullUpdateSolrDocument.toSolrDocument(
            calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
        ): SolrInputDocument {
            return SolrInputDocument().apply {
                setField("id", this@toSolrDocument.id.toCanonicalId())
                setField("type", this@toSolrDocument.type.name)
                setField("name", this@toSolrDocument.name)
                setField("name_sort", this@toSolrDocument.nameSort)
                setField("just_app_id", this@toSolrDocument.app.name)
                val visibility = calculatedVisibilities[this@toSolrDocument.id]
                setField("tenant_id", visibility?.tenantId?.toCanonicalId())
                setField("content", this@toSolrDocument.content)
                // Null tags are sent as an empty list.
                setField("tags", this@toSolrDocument.tags ?: emptyList<String>())
                setField("publication_date", Date.from(this@toSolrDocument.publicationDate))
                setField("modify_date", Date.from(this@toSolrDocument.modifiedDate))
                setField("parent_id", this@toSolrDocument.parentId?.toCanonicalId())
                setField("visible_for_roles", visibility?.visibleForRoles)
                setField("restricted_visible_for_roles", visibility?.restrictedVisibleForRoles)
                setField("use_restricted_visibility", visibility?.useRestrictedVisibility ?: false)
                setField("visible_by_parent_id", visibility?.visibleByParentId?.toCanonicalId())

                // Each entry of the two maps becomes its own field, named with the
                // searchable_fields_ or additional_fields_ prefix.
                for ((key, value) in this@toSolrDocument.searchableFields) {
                    setField("searchable_fields_" + key, value)
                }
                for ((key, value) in this@toSolrDocument.additionalFields) {
                    setField("additional_fields_" + key, value)
                }
            }
        }

        /**
         * Builds an atomic update that sets each metadata and visibility field. Content is not
         * included, so the stored content is left as it is.
         */
        private fun JustSocialMetadataAtomicUpdateSolrDocument.toSolrDocument(
            calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
        ): SolrInputDocument {
            return SolrInputDocument().apply {
                // The id stays a plain field, because Solr uses it to find the document that the
                // set operations apply to.
                setField("id", id.toCanonicalId())
                setFieldAtomic("type", type.name)
                setFieldAtomic("name", name)
                setFieldAtomic("name_sort", nameSort)
                setFieldAtomic("just_app_id", app.name)
                val visibility = calculatedVisibilities[id]
                setFieldAtomic("tenant_id", visibility?.tenantId?.toCanonicalId())
                setFieldAtomic("tags", tags ?: emptyList<String>())
                setFieldAtomic("publication_date", Date.from(publicationDate))
                setFieldAtomic("modify_date", Date.from(modifiedDate))
                setFieldAtomic("parent_id", parentId?.toCanonicalId())
                setFieldAtomic("visible_for_roles", visibility?.visibleForRoles)
                setFieldAtomic("restricted_visible_for_roles", visibility?.restrictedVisibleForRoles)
                setFieldAtomic("use_restricted_visibility", visibility?.useRestrictedVisibility ?: false)
                setFieldAtomic("visible_by_parent_id", visibility?.visibleByParentId?.toCanonicalId())

                for ((key, value) in searchableFields) {
                    setFieldAtomic("searchable_fields_" + key, value)
                }
                for ((key, value) in additionalFields) {
                    setFieldAtomic("additional_fields_" + key, value)
                }
            }
        }

        /**
         * Only content is set; all other stored fields, visibility included, keep their current
         * values.
         */
        private fun JustSocialContentAtomicUpdateSolrDocument.toSolrDocument(): SolrInputDocument {
            return SolrInputDocument().apply {
                setField("id", this@toSolrDocument.id.toCanonicalId())
                setFieldAtomic("content", this@toSolrDocument.content)
            }
        }

        /**
         * For content-only updates this returns null, so calculateSolrVisibility falls back to the
         * parent's roles.
         */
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

        /**
         * Content-only updates always report false here.
         */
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
         * A null type here makes toDbSolrDocumentVisibilities skip storing a row.
         */
        private fun JustSocialSolrDocument.getType(): SearchType? {
            return when (this) {
                is JustSocialMetadataAtomicUpdateSolrDocument -> type
                is JustSocialFullUpdateSolrDocument -> type
                is JustSocialContentAtomicUpdateSolrDocument -> null
            }
        }

        /**
         * Wraps the value in a map with the single key set, which is Solr's atomic-update form for
         * replacing one field.
         */
        private fun SolrInputDocument.setFieldAtomic(name: String, value: Any?) {
            this.setField(name, mapOf("set" to value))
        }

        /**
         * The document's own roles, restricted roles and tenant take precedence; missing values
         * come from the stored parent row. For example, with no own roles, a parent with
         * useRestrictedVisibility true, restricted roles {a} and visible roles {b} gives
         * visibleForRoles {a} and restrictedVisibleForRoles {a}.
         */
        private fun calculateSolrVisibility(
            doc: JustSocialSolrDocument,
            solrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
        ): SolrVisibilitySearchResult {
            val type =  doc.getType()
            val parentId = doc.getVisibleByParentId()
            val parentVisibility = parentId?.let { solrVisibilities[it] }
            // This is false when there is no parent link or no stored row for the parent.
            val parentRestricted = parentVisibility?.useRestrictedVisibility ?: false
            return SolrVisibilitySearchResult(
                id = doc.id,
                type = type,
                visibleByParentId = parentId,
                visibleForRoles =
                    doc.getVisibleForRoles()
                        ?: if (parentRestricted) parentVisibility?.restrictedVisibleForRoles ?: emptySet()
                        else parentVisibility?.visibleForRoles
                        ?: emptySet(),
                restrictedVisibleForRoles =
                    doc.getRestrictedVisibleForRoles()
                        ?: parentVisibility?.restrictedVisibleForRoles
                        ?: emptySet(),
                useRestrictedVisibility =
                    doc.isRestricted(),
                tenantId = doc.getTenantId()
                    ?: parentVisibility?.tenantId
            )
        }

        /**
         * Unlike the version for documents, this ignores the child's own role and tenant values
         * and takes them all from the parent. With no parent entry, it yields empty role sets and
         * a null tenant.
         */
        private fun calculateSolrVisibility(
            visibility: SolrVisibilitySearchResult,
            solrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>
        ): SolrVisibilitySearchResult {
            val parentVisibility = visibility.visibleByParentId
                ?.let { solrVisibilities[it] }
            val parentRestricted = parentVisibility?.useRestrictedVisibility ?: false
            return SolrVisibilitySearchResult(
                id = visibility.id,
                type = visibility.type,
                visibleByParentId = visibility.visibleByParentId,
                visibleForRoles =
                    if (parentRestricted) parentVisibility?.restrictedVisibleForRoles ?: emptySet()
                    else parentVisibility?.visibleForRoles
                        ?: emptySet(),
                restrictedVisibleForRoles =
                    parentVisibility?.restrictedVisibleForRoles
                        ?: emptySet(),
                useRestrictedVisibility = visibility.useRestrictedVisibility,
                tenantId = parentVisibility?.tenantId
            )
        }

        /**
         * Builds atomic updates that set only the five visibility fields of each document.
         */
        private fun List<SolrVisibilitySearchResult>.toSolrDocuments(): List<SolrInputDocument> {
            return this.map { visibility ->
                SolrInputDocument().apply {
                    setField("id", visibility.id.toCanonicalId())
                    setFieldAtomic("visible_for_roles", visibility.visibleForRoles)
                    setFieldAtomic("restricted_visible_for_roles", visibility.restrictedVisibleForRoles)
                    setFieldAtomic("use_restricted_visibility", visibility.useRestrictedVisibility)
                    setFieldAtomic("visible_by_parent_id", visibility.visibleByParentId?.toCanonicalId())
                    setFieldAtomic("tenant_id", visibility.tenantId?.toCanonicalId())
                }
            }
        }

        /**
         * Entries whose type is null are dropped. Role sets are stored joined with semicolons, so
         * {a, b} becomes "a;b". Both dates are set to the current instant on every save.
         */
        private fun Collection<SolrVisibilitySearchResult>.toDbSolrDocumentVisibilities(): List<DbSolrDocumentVisibility> {
            return this
                .mapNotNull { visibility ->
                    visibility.type?.let {
                        DbSolrDocumentVisibility(
                            id = visibility.id.toCanonicalId(),
                            type = it,
                            visibleByParentId = visibility.visibleByParentId?.toCanonicalId(),
                            visibleForRoles = visibility.visibleForRoles.joinToString(";"),
                            restrictedVisibleForRoles = visibility.restrictedVisibleForRoles.joinToString(";"),
                            useRestrictedVisibilityFields = visibility.useRestrictedVisibility,
                            tenantId = visibility.tenantId?.value,
                            creationDate = Instant.now(),
                            editionDate = Instant.now()
                        )
                    }
                }
        }
    }
}
