/*
 * Writes search documents into one Solr core and keeps the inherited visibility fields (roles,
 * restriction flag, tenant) in step with each document's visible-by parent. Indexing reads the
 * stored visibility of the incoming documents and their parents, computes each document's
 * visibility, and adds all documents. When any computed visibility differs from what Solr holds,
 * it soft-commits and rewrites the visibility fields of children and grandchildren by atomic
 * update. Deletes remove documents by id, then documents that name those ids as parent. Adds and
 * deletes share one failure rule: a failed batch is retried item by item unless the cause is an
 * IOException, which is rethrown, and every outcome feeds the core's counters.
 */
package de.braretix.search.business

import com.google.common.annotations.VisibleForTesting
import de.braretix.search.business.model.SolrVisibilitySearchResult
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
import java.util.concurrent.atomic.AtomicLong
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrServerException
import org.apache.solr.client.solrj.util.ClientUtils
import org.apache.solr.common.SolrInputDocument
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

/**
 * All writes go through the single core wrapper built from the leader client. Child lookups and
 * commits use that client directly.
 */
@Service
class SolrIndexService(
    @Qualifier("justSocialCoreLeaderSolrClient") private val justSocialCoreLeaderSolrClient: SolrClient,
    private val solrIndexQueue: SolrIndexQueue,
    meterRegistry: MeterRegistry
) {

    /**
     * Pairs a core name with its client and two ever-growing counters that the gauges read live.
     * Adds and deletes both feed these counters, so the "indexed" counts also include deleted ids.
     */
    class SolrCore(val coreName: String, val client: SolrClient, meterRegistry: MeterRegistry) {
        /**
         * AtomicLong lets concurrent calls to the service increment the counter without losing
         * updates.
         */
        val successfulIndexedDocumentCount = AtomicLong(0)
        val failedIndexedDocumentCount = AtomicLong(0)

        init {
            // The gauge reads the counter through a method reference each time it is sampled. The
            // description records the construction instant as the start of the count.
            Gauge.builder("just.search-service.index.$coreName.successfulIndexedDocuments", successfulIndexedDocumentCount::get)
                .description("Count of successfully indexed documents since ${Instant.now()}")
                .baseUnit("Document")
                .register(meterRegistry)

            Gauge.builder("just.search-service.index.$coreName.failedIndexedDocuments", failedIndexedDocumentCount::get)
                .description("Count of failed indexed documents since ${Instant.now()}")
                .baseUnit("Document")
                .register(meterRegistry)
        }
    }

    /**
     * Built once per service instance, so both gauges are registered when the service is created.
     * Tests can read the counters directly.
     */
    @VisibleForTesting
    internal val justSocialSolrCore: SolrCore = SolrCore("justsocial", justSocialCoreLeaderSolrClient, meterRegistry)

    /**
     * Steps run in a fixed order: load the stored visibilities, compute new ones, write the
     * documents, commit if anything changed, then propagate to children. A document not yet in
     * Solr has no stored record, so it always counts as changed. For example, a new document D
     * triggers a commit and a child lookup for D even when D has no children.
     */
    fun indexSolrDocuments(docs: List<JustSocialSolrDocument>) {
        // An empty list returns before any Solr request or commit.
        if (docs.isEmpty()) return
        LOG.info("Updating indexed documents: ${docs.size}")
        if (LOG.isDebugEnabled()) {
            LOG.debug("Updating index for ${docs.map { it.id }}")
        }
        val solrVisibilities = loadSolrVisibilities(docs)
        // Calculated before any write, against the visibility Solr holds now, including that of
        // each document's visible-by parent loaded in the same query. Content-only updates carry no
        // visibility and leave the stored one as it is, so they get none.
        val calculatedVisibilities = docs.filterNot { it is JustSocialContentAtomicUpdateSolrDocument }
            .map { calculateSolrVisibility(it, solrVisibilities) }.associateBy { it.id }
        // Compared with equals against the stored record. Where documents share an id, associateBy
        // keeps the last one's visibility.
        val changedVisibilities = filterChangedVisibility(calculatedVisibilities, solrVisibilities)
        // Each document is converted using the visibility computed for its own id. Content-only
        // documents are converted without any visibility.
        val solrDocs = docs.map { toSolrDocument(it, calculatedVisibilities) }
        // Parents are written before their children are looked up. The commit below makes the
        // parents searchable first.
        addSolrDocuments(justSocialSolrCore, solrDocs)
        LOG.debug("${solrDocs.size} solr docs updated to solr successfully.")
        if (changedVisibilities.isNotEmpty()) {
            // A soft commit that waits for the new searcher, so the children lookup runs on a
            // searcher that already contains the documents just added. It is needed only when
            // children will be updated.
            commitAndWaitForSearcher(justSocialCoreLeaderSolrClient)
        }
        updateChildrenVisibilities(changedVisibilities)
    }

    /**
     * Starts the two-level propagation, logs the collected summary with the elapsed time, and
     * commits so the child updates are searchable before returning.
     */
    private fun updateChildrenVisibilities(changedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>) {
        if (changedVisibilities.isEmpty()) return
        val start = System.currentTimeMillis()
        // Passing true lets the first level recurse once more for grandchildren. The nested call
        // passes false, so propagation stops at depth 1 and deeper descendants are not touched
        // here.
        val logSummaryBuilder = updateChildrenVisibilities(changedVisibilities, true)
        val updateTimeInMillis = System.currentTimeMillis() - start
        // The result is null only for an empty map, which the guard above already rules out.
        if (logSummaryBuilder != null) {
            LOG.info("Visibilities of children updated (${updateTimeInMillis} ms):\n$logSummaryBuilder")
        }
        commitAndWaitForSearcher(justSocialCoreLeaderSolrClient)
    }

    /**
     * Recursive worker. It finds the stored children of the given parents and recomputes each
     * child's inherited visibility from its parent's new record. It writes only the children whose
     * record changed and appends indented log lines to the builder it receives. It returns null
     * for an empty map so callers can skip logging.
     */
    private fun updateChildrenVisibilities(
        changedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>,
        updateGrandChildren: Boolean,
        depth: Int = 0,
        logSummaryBuilder: StringBuilder = StringBuilder()
    ): StringBuilder? {
        if (changedVisibilities.isEmpty()) return null
        var childrenUpdatedCount = 0
        // Children are found by their parents' ids. Their new visibility comes from
        // changedVisibilities, not from the parent as stored in Solr.
        val childrenVisibilities = SearchService.getChildrenVisibility(
            justSocialCoreLeaderSolrClient,
            changedVisibilities.keys)
        val childLogSummary = StringBuilder()
        // For example, 2500 children split into chunks of 1000, 1000 and 500. Each chunk becomes
        // one add request and, at the first level, one grandchild lookup for that chunk's changed
        // children.
        childrenVisibilities.chunked(1000).forEach { chunk ->
            val childrenChangedVisibilities =
                chunk.mapNotNull { child ->
                    val calculatedVisibility = calculateSolrVisibility(child, changedVisibilities)
                    // Children whose recomputed record equals the stored one are neither written
                    // nor passed down. An unchanged child therefore ends propagation along its
                    // branch.
                    if (child != calculatedVisibility) {
                        calculatedVisibility
                    } else null
                }
            val solrDocs = toSolrDocuments(childrenChangedVisibilities)
            // Uses the same batch-then-individual fallback as the main documents and updates the
            // same core counters.
            addSolrDocuments(justSocialSolrCore, solrDocs)
            // Counts every document sent in the chunk, including any that later failed in the
            // individual fallback.
            childrenUpdatedCount += solrDocs.size
            if (LOG.isDebugEnabled()) {
                // Counts the changed children by the simple class name of their id type.
                logLine(childLogSummary, depth,
                    "* Batch of ${childrenChangedVisibilities.size} children visibilities ${
                        childrenChangedVisibilities.groupingBy { it.id::class.simpleName }.eachCount()} updated.")
            }
            if (LOG.isTraceEnabled()) {
                // One trace line per parent, listing the ids of its changed children in this
                // chunk.
                childrenChangedVisibilities.groupBy { it.visibleByParentId }.map { (key, value) ->
                    "$key --> ${value.map { it.id }}"
                }.forEach { logLine(childLogSummary, depth, it) }
            }
            if (updateGrandChildren) {
                // Grandchild lines are written into childLogSummary at depth + 1, so they appear
                // indented under this level's batch lines. An empty map returns null before any
                // query.
                updateChildrenVisibilities(childrenChangedVisibilities.associateBy { it.id }, false, depth + 1, childLogSummary)
            }
        }
        // This level's summary line goes into the caller's builder before its children's lines,
        // which are appended afterwards. This puts each parent summary above its detail.
        logLine(logSummaryBuilder, depth,
                "${changedVisibilities.size} parent visibilities ${changedVisibilities.keys.groupingBy { it::class.simpleName }.eachCount()}" +
                " changes cause updating visibilities of $childrenUpdatedCount children.")
        if (LOG.isTraceEnabled()) {
            // Root parents are the changed records that have no visible-by parent of their own.
            val rootParents = changedVisibilities.filter { (_, visibility) -> visibility.visibleByParentId == null }
            val parents = changedVisibilities.filter { (_, visibility) -> visibility.visibleByParentId != null }
            logLine(logSummaryBuilder, depth, "Root Parent ids: ${rootParents.keys}")
            logLine(logSummaryBuilder, depth, "Parents ids: ${parents.keys}")
        }
        // When no child was updated, the child buffer is dropped, including any debug batch lines
        // that report zero updates.
        if (childrenUpdatedCount > 0) {
            logSummaryBuilder.append(childLogSummary)
        }
        return logSummaryBuilder
    }

    /**
     * Deletes the documents and their direct dependants. No commit is made here.
     */
    fun deleteSolrDocuments(ids: List<SearchableId>) {
        if (ids.isEmpty()) return
        // Operates on both parent_id and child visible_by_parent_id
        val canonicalIds: List<String> = ids.map { it.toCanonicalId() }
        deleteSolrDocuments(justSocialSolrCore, canonicalIds)
        // Runs after the delete by id and uses the same canonical ids to match dependants.
        deleteSolrDocumentsByParentIds(justSocialSolrCore, canonicalIds)
    }

    /**
     * Deletes every document of the type, commits so the deletion is visible, then queues the type
     * for reindexing.
     */
    fun reindex(type: SearchType) {
        LOG.info("Reindex for $type triggered")
        justSocialCoreLeaderSolrClient.deleteByQuery("type:$type")
        commitAndWaitForSearcher(justSocialCoreLeaderSolrClient)
        solrIndexQueue.reindex(listOf(type))
    }

    /**
     * Empties the whole core, then queues every SearchType in ascending indexOrder.
     */
    fun reindexAll() {
        LOG.info("Reindex all triggered")
        justSocialCoreLeaderSolrClient.deleteByQuery("*:*")
        solrIndexQueue.reindex(SearchType.entries.sortedBy { it.indexOrder })
    }

    /**
     * Sends the whole list as one request and counts all of its documents as successes. An empty
     * list makes no request.
     */
    private fun addSolrDocuments(core: SolrCore, documents: List<SolrInputDocument>) {
        if (documents.isEmpty()) return
        try {
            // Only SolrServerException is caught. Any other exception from the client propagates
            // to the caller.
            core.client.add(documents)
            core.successfulIndexedDocumentCount.addAndGet(documents.size.toLong())
            if (LOG.isDebugEnabled()) {
                LOG.debug("Successfully added documents with ids: {}", documents.map { it["id"] }.joinToString(", "))
            }
        } catch (e: SolrServerException) {
            // A SolrServerException caused by an IOException is rethrown rather than retried.
            // Other server errors lead to splitting the batch.
            if (e.cause is IOException) {
                throw e
            }
            LOG.warn("Batch adding of ${documents.size} documents for solr core ${core.coreName} failed. Try to add documents individually.", e)
            addSolrDocumentsIndividually(core, documents)
        }
    }

    /**
     * A failing document is logged and counted as failed, and the loop continues with the next
     * one. An IOException cause still aborts the loop, leaving the remaining documents unsent.
     */
    private fun addSolrDocumentsIndividually(core: SolrCore, documents: List<SolrInputDocument>) {
        documents.forEach { document ->
            try {
                core.client.add(document)
                core.successfulIndexedDocumentCount.incrementAndGet()
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Successfully added document with id: ${document["id"]}")
                }
            } catch (e: SolrServerException) {
                if (e.cause is IOException) {
                    throw e
                }
                LOG.error("Failed to index solr document for ${document["id"]?.value} in solr core ${core.coreName}", e)
                core.failedIndexedDocumentCount.incrementAndGet()
            }
        }
    }

    /**
     * A batch delete by id. All ids count as successes when the request succeeds; on a non-IO
     * failure each id is retried alone.
     */
    private fun deleteSolrDocuments(core: SolrCore, ids: List<String>) {
        if (ids.isEmpty()) return
        try {
            core.client.deleteById(ids)
            core.successfulIndexedDocumentCount.addAndGet(ids.size.toLong())
        } catch (e: SolrServerException) {
            if (e.cause is IOException) {
                throw e
            }
            LOG.warn("Batch deletion of ${ids.size} documents for solr core ${core.coreName} failed. Try to delete documents individually.", e)
            deleteSolrDocumentsIndividually(core, ids)
        }
    }

    /**
     * Deletes every document whose parent_id or visible_by_parent_id equals one of the ids. For
     * ids a and b the query is the local-params prefix followed by "a b". q.op=AND alone would
     * require both terms, but mm=1 lowers the minimum to one, so a document matching either id is
     * deleted. Escaping keeps query-syntax characters inside ids literal. A failure is logged and
     * skipped, with no retry and no counter change.
     */
    private fun deleteSolrDocumentsByParentIds(core: SolrCore, ids: List<String>) {
        if (ids.isEmpty()) return
        try {
            core.client.deleteByQuery(
                "{!edismax q.op=AND qf='parent_id visible_by_parent_id' mm=1}" +
                ids.joinToString(" ") { ClientUtils.escapeQueryChars(it) })
        } catch (e: SolrServerException) {
            if (e.cause is IOException) {
                throw e
            }
            LOG.error("Batch deletion of children documents for solr core ${core.coreName} failed. Skip deletion of children.", e)
        }
    }

    /**
     * Deletes each id on its own, so one failing id doesn't stop the rest. An IOException cause
     * aborts the loop.
     */
    private fun deleteSolrDocumentsIndividually(core: SolrCore, ids: List<String>) {
        ids.forEach { id ->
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

    /**
     * Loads in one query the stored visibility of each document and of each document's visible-by
     * parent, so calculateSolrVisibility finds parents in the same map. The set union removes
     * duplicates: two documents sharing a parent query it once. Content-only documents add only
     * their own id. Ids missing from Solr are absent from the result.
     */
    private fun loadSolrVisibilities(docs: List<JustSocialSolrDocument>): Map<SearchableId, SolrVisibilitySearchResult> {
        val ids = docs.mapTo(mutableSetOf()) { it.id } + docs.mapNotNullTo(mutableSetOf()) { getVisibleByParentId(it) }
        val visibilityInfo = SearchService.getVisibilityInfo(
            justSocialCoreLeaderSolrClient,
            ids)
        LOG.debug("Try to load visibility {} solr documents. Found: {}. Ids = {}", ids.size, visibilityInfo.size, ids)
        return visibilityInfo
    }

    /**
     * Keeps the computed records that differ from the stored ones, treating a missing stored
     * record as different.
     */
    private fun filterChangedVisibility(calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>, currentSolrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>) =
        calculatedVisibilities.filter { (key, value) -> currentSolrVisibilities[key] != value }

    /**
     * Indents two spaces per depth level. For example, depth 1 gives "  message" followed by a
     * newline.
     */
    private fun logLine(builder: StringBuilder, depth: Int, message: String) {
        builder.append("  ".repeat(depth))
        builder.append(message)
        builder.append("\n")
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SolrIndexService::class.java)

        /**
         * Dispatches on the subtype. The when has no else branch, so a new subtype must be added
         * here and in the getters below before the code compiles.
         */
        private fun toSolrDocument(source: JustSocialSolrDocument, calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>): SolrInputDocument {
            return when (source) {
                is JustSocialFullUpdateSolrDocument -> toSolrDocument(source, calculatedVisibilities)
                is JustSocialMetadataAtomicUpdateSolrDocument -> toSolrDocument(source, calculatedVisibilities)
                is JustSocialContentAtomicUpdateSolrDocument -> toSolrDocument(source)
            }
        }

        /**
         * Every field uses plain setField, so the add replaces the whole stored document and keeps
         * no field that is not set here. If no visibility was computed for the id, tenant, roles
         * and parent are null and use_restricted_visibility is false.
         */
        private fun toSolrDocument(source: JustSocialFullUpdateSolrDocument, calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>): SolrInputDocument {
            return SolrInputDocument().apply {
                val visibility = calculatedVisibilities[source.id]
                setField("id", source.id.toCanonicalId())
                setField("type", source.type.name)
                setField("name", source.name)
                setField("name_sort", source.nameSort)
                setField("just_app_id", source.app.name)
                setField("tenant_id", visibility?.tenantId?.toCanonicalId())
                setField("content", source.content)
                setField("tags", source.tags ?: emptyList<String>())
                setField("publication_date", Date.from(source.publicationDate))
                setField("modify_date", Date.from(source.modifiedDate))
                setField("parent_id", source.parentId?.toCanonicalId())
                setField("visible_for_roles", visibility?.visibleForRoles)
                setField("restricted_visible_for_roles", visibility?.restrictedVisibleForRoles)
                setField("use_restricted_visibility", visibility?.useRestrictedVisibility ?: false)
                setField("visible_by_parent_id", visibility?.visibleByParentId?.toCanonicalId())
                source.searchableFields.forEach { setField("searchable_fields_${it.key}", it.value) }
                source.additionalFields.forEach { setField("additional_fields_${it.key}", it.value) }
            }
        }

        /**
         * Every field except content uses an atomic set, so the stored content survives. Only id
         * is set plainly, because it identifies the document the update applies to.
         */
        private fun toSolrDocument(source: JustSocialMetadataAtomicUpdateSolrDocument, calculatedVisibilities: Map<SearchableId, SolrVisibilitySearchResult>): SolrInputDocument {
            return SolrInputDocument().apply {
                val visibility = calculatedVisibilities[source.id]
                setField("id", source.id.toCanonicalId())
                setFieldAtomic("type", source.type.name)
                setFieldAtomic("name", source.name)
                setFieldAtomic("name_sort", source.nameSort)
                setFieldAtomic("just_app_id", source.app.name)
                setFieldAtomic("tenant_id", visibility?.tenantId?.toCanonicalId())
                setFieldAtomic("tags", source.tags ?: emptyList<String>())
                setFieldAtomic("publication_date", Date.from(source.publicationDate))
                setFieldAtomic("modify_date", Date.from(source.modifiedDate))
                setFieldAtomic("parent_id", source.parentId?.toCanonicalId())
                setFieldAtomic("visible_for_roles", visibility?.visibleForRoles)
                setFieldAtomic("restricted_visible_for_roles", visibility?.restrictedVisibleForRoles)
                setFieldAtomic("use_restricted_visibility", visibility?.useRestrictedVisibility ?: false)
                setFieldAtomic("visible_by_parent_id", visibility?.visibleByParentId?.toCanonicalId())
                source.searchableFields.forEach { setFieldAtomic("searchable_fields_${it.key}", it.value) }
                source.additionalFields.forEach { setFieldAtomic("additional_fields_${it.key}", it.value) }
            }
        }

        /**
         * Updates only content, leaving all metadata and visibility fields as stored.
         */
        private fun toSolrDocument(source: JustSocialContentAtomicUpdateSolrDocument): SolrInputDocument {
            return SolrInputDocument().apply {
                setField("id", source.id.toCanonicalId())
                setFieldAtomic("content", source.content)
            }
        }

        /**
         * For content-only documents these getters return null or false. As a result such
         * documents add no parent id to the visibility lookup.
         */
        private fun getVisibleByParentId(source: JustSocialSolrDocument): SearchableId? = when(source) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> source.visibleByParentId
            is JustSocialFullUpdateSolrDocument -> source.visibleByParentId
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun getVisibleForRoles(source: JustSocialSolrDocument) = when(source) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> source.visibleForRoles
            is JustSocialFullUpdateSolrDocument -> source.visibleForRoles
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun getRestrictedVisibleForRoles(source: JustSocialSolrDocument) = when(source) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> source.restrictedVisibleForRoles
            is JustSocialFullUpdateSolrDocument -> source.restrictedVisibleForRoles
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        private fun isRestricted(source: JustSocialSolrDocument) = when(source) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> source.visibilityRestricted
            is JustSocialFullUpdateSolrDocument -> source.visibilityRestricted
            is JustSocialContentAtomicUpdateSolrDocument -> false
        }

        private fun getTenantId(source: JustSocialSolrDocument): TenantId? = when(source) {
            is JustSocialMetadataAtomicUpdateSolrDocument -> source.tenantId
            is JustSocialFullUpdateSolrDocument -> source.tenantId
            is JustSocialContentAtomicUpdateSolrDocument -> null
        }

        // Solr atomic update: replaces the stored value of the field
        private fun SolrInputDocument.setFieldAtomic(name: String, value: Any?) {
            // Solr's atomic-update form, a map from "set" to the value. A null value removes the
            // field.
            setField(name, mapOf("set" to value))
        }

        /**
         * Computes an incoming document's visibility: its own values win, and missing ones come
         * from the parent's stored record. For example, with no own roles and a parent stored with
         * useRestrictedVisibility=true, restricted={R} and visible={R,V}, the result is
         * visibleForRoles={R} and restrictedVisibleForRoles={R}. The restriction flag is always
         * the document's own. Without a parent, or with a parent missing from the map, the role
         * sets are empty and the tenant is null unless the document has its own.
         */
        private fun calculateSolrVisibility(
            source: JustSocialSolrDocument,
            solrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>) =
            getVisibleByParentId(source)
                .let { parentId -> parentId to parentId?.let { solrVisibilities[it] } }
                .let { (parentId, parentVisibility) ->
                    val parentRestricted = parentVisibility?.useRestrictedVisibility ?: false
                    SolrVisibilitySearchResult(
                        id = source.id,
                        visibleByParentId = parentId,
                        visibleForRoles = getVisibleForRoles(source) ?: (if (parentRestricted)
                                             parentVisibility?.restrictedVisibleForRoles
                                         else
                                             parentVisibility?.visibleForRoles
                                         ) ?: emptySet(),
                        restrictedVisibleForRoles = getRestrictedVisibleForRoles(source) ?: parentVisibility?.restrictedVisibleForRoles ?: emptySet(),
                        useRestrictedVisibility = isRestricted(source),
                        tenantId = getTenantId(source) ?: parentVisibility?.tenantId
                    )
                }

        /**
         * Computes a child's visibility: only its id, parent id and restriction flag are kept.
         * Roles and tenant always come from the parent's record in the map and replace the child's
         * current values.
         */
        private fun calculateSolrVisibility(
            visibility: SolrVisibilitySearchResult,
            solrVisibilities: Map<SearchableId, SolrVisibilitySearchResult>) =
            visibility.visibleByParentId
                .let { parentId -> parentId to parentId?.let { solrVisibilities[it] } }
                .let { (parentId, parentVisibility) ->
                    val parentRestricted = parentVisibility?.useRestrictedVisibility ?: false
                    SolrVisibilitySearchResult(
                        id = visibility.id,
                        visibleByParentId = parentId,
                        visibleForRoles = (if (parentRestricted)
                                             parentVisibility?.restrictedVisibleForRoles
                                         else
                                             parentVisibility?.visibleForRoles
                                         ) ?: emptySet(),
                        restrictedVisibleForRoles = parentVisibility?.restrictedVisibleForRoles ?: emptySet(),
                        useRestrictedVisibility = visibility.useRestrictedVisibility,
                        tenantId = parentVisibility?.tenantId
                    )
                }

        /**
         * Builds atomic updates that touch only the five visibility fields and leave all other
         * stored fields as they are. A null parent or tenant id sends a set with null.
         */
        private fun toSolrDocuments(visibilities: List<SolrVisibilitySearchResult>) =
            visibilities.map {
                SolrInputDocument().apply {
                    setField("id", it.id.toCanonicalId())
                    setFieldAtomic("visible_for_roles", it.visibleForRoles)
                    setFieldAtomic("restricted_visible_for_roles", it.restrictedVisibleForRoles)
                    setFieldAtomic("use_restricted_visibility", it.useRestrictedVisibility)
                    setFieldAtomic("visible_by_parent_id", it.visibleByParentId?.toCanonicalId())
                    setFieldAtomic("tenant_id", it.tenantId?.toCanonicalId())
                }
            }

        /**
         * The arguments are waitFlush=false, waitSearcher=true and softCommit=true. This soft
         * commit returns once a new searcher is open, making earlier adds and deletes visible to
         * queries.
         */
        private fun commitAndWaitForSearcher(client: SolrClient) {
            val start = System.currentTimeMillis()
            client.commit(false, true, true)
            val commitTime = System.currentTimeMillis() - start
            LOG.debug("Commit and wait for new searcher took $commitTime ms")
        }

    }

}
