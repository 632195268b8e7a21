package de.braretix.search.business

import com.pgvector.PGvector
import de.braretix.search.persistence.ContentChunkRepository
import de.braretix.search.persistence.TenantContentChunkConfigRepository
import de.braretix.search.persistence.model.DbContentChunk
import de.braretix.search.persistence.model.NearestChunkRow
import de.braretix.search.shared.model.ArchiveStatus
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchType
import de.braretix.search.util.TransactionUtils
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

/**
 * Keeps the `content_chunk` rows of the indexed documents: chunks them (the [EmbeddingWorker] embeds
 * them later), deletes them, and searches the nearest chunks by type budgets.
 */
@Service
class ContentChunkService(
    private val contentChunkRepository: ContentChunkRepository,
    private val configRepository: TenantContentChunkConfigRepository,
    private val chunker: Chunker,
    private val transactionUtils: TransactionUtils,
) {

    /**
     * Stores one row per chunk of each document whose tenant has content chunks enabled. A chunk
     * whose text is unchanged keeps its embedding; surplus chunks of a shorter document are removed.
     */
    @Transactional
    fun ingestDocuments(docs: Sequence<SourceDoc>) {
        // The enabled tenants are read once per call. A document with no tenant, or whose tenant
        // is not enabled, is skipped entirely, so its existing chunks are neither updated nor
        // removed.
        val enabledTenants = configRepository.findTenantIdsWithContentChunksEnabled()
        docs.filter { it.tenantId != null && it.tenantId in enabledTenants }.forEach { doc ->
            val existing = contentChunkRepository.findByDocumentId(doc.id).associateBy { it.chunkIndex }
            // Blank chunks are dropped before numbering, so chunk indexes are dense positions in
            // the filtered list. A blank chunk shifts every later index.
            val chunks = chunker.chunk(doc.content).filter { it.isNotBlank() }.toList()
            val now = Instant.now()
            // Only new or altered rows are collected. An unchanged row maps to null and is not
            // saved again.
            val changed = chunks.mapIndexedNotNull { index, text ->
                val md5 = md5(text)
                val row = existing[index]
                when {
                    row == null -> DbContentChunk(UUID.randomUUID(), doc.id, index, text, md5, null, doc.type, now, now)
                    row.contentMd5 == md5 && row.type == doc.type -> null
                    else -> row.apply {
                        // The stored embedding is cleared only when the text hash changes, which
                        // matches new rows, since they start without one. A change of type alone
                        // keeps the vector.
                        if (contentMd5 != md5) embedding = null
                        content = text
                        contentMd5 = md5
                        type = doc.type
                    }
                }
            }
            contentChunkRepository.saveAll(changed)
            // Removes rows past the new last index. Example: 5 stored chunks and 3 new ones delete
            // indexes 3 and 4. With no non-blank chunks the bound is -1, and every chunk of the
            // document is removed.
            contentChunkRepository.deleteByDocumentIdAndChunkIndexGreaterThan(doc.id, chunks.size - 1)
        }
    }

    fun deleteAllContentChunks() = contentChunkRepository.deleteAllInBatch()

    fun hasContentChunks(tenantId: UUID): Boolean = contentChunkRepository.existsByTenantId(tenantId)

    /** Deletes in batches; returns the number of chunks removed. */
    fun deleteContentChunksOfTenant(tenantId: UUID): Long =
        deleteInBatches { contentChunkRepository.deleteBatchByTenantId(tenantId, DELETE_BATCH_SIZE) }

    /**
     * An empty list returns before either query. Rows are removed both by document id and by
     * parent id.
     */
    fun deleteContentChunksOfDocumentsAndChildren(ids: List<String>) {
        if (ids.isEmpty()) return
        contentChunkRepository.deleteAllByDocumentIdIn(ids)
        contentChunkRepository.deleteAllByParentIdIn(ids)
    }

    /** Removes chunks whose document has no visibility row or no tenant; returns how many. */
    fun cleanupOrphanContentChunks(): Long {
        // The two counts are only logged, and they are taken before the deletion below.
        LOG.info(
            "Orphan content chunks: {} without visibility, {} without tenant.",
            contentChunkRepository.countWithoutVisibility(),
            contentChunkRepository.countWithUnassignedVisibility(),
        )
        return deleteInBatches { contentChunkRepository.deleteBatchWithoutTenant(DELETE_BATCH_SIZE) }
            .also { LOG.info("Removed {} orphan content chunks.", it) }
    }

    /**
     * The nearest chunks of the types in [budgets] (each type at most its budget) that the roles may
     * see in the tenant's apps, at most [maxChunksPerDoc] per document, nearest first.
     */
    fun searchNearestChunksByType(
        queryVector: FloatArray,
        budgets: Map<SearchType, Int>,
        tenantId: UUID,
        roles: Collection<String>,
        apps: Collection<JustApp>,
        maxChunksPerDoc: Int,
        archiveStatus: ArchiveStatus,
    ): List<NearestChunkRow> = transactionUtils.doInTransaction {
        // Both settings are issued inside the same transaction as the search that follows.
        contentChunkRepository.setIterativeScanStrictOrder()
        // ef_search is at least MIN_EF_SEARCH and is raised to the largest budget. A budget of 120
        // gives 120, and an empty budget map gives 40.
        contentChunkRepository.setHnswEfSearch(maxOf(MIN_EF_SEARCH, budgets.values.maxOrNull() ?: 0))
        // A type missing from budgets gets 0. Types other than these three are not searched at
        // all.
        contentChunkRepository.searchTopKByTypeBudgetsDocCapped(
            qVectorLiteral = toPgVector(queryVector),
            driveFileK = budgets[SearchType.DRIVE_FILE] ?: 0,
            newsPostK = budgets[SearchType.NEWS_POST] ?: 0,
            wikiArticleK = budgets[SearchType.WIKI_ARTICLE] ?: 0,
            tenantId = tenantId,
            roles = roles.toTypedArray(),
            apps = apps.map { it.name }.toTypedArray(),
            maxChunksPerDoc = maxChunksPerDoc,
            archiveStatus = archiveStatus.name,
        )
    }

    /**
     * Calls deleteBatch until it reports 0, so there is always one final call that deletes
     * nothing. deleteBatch must eventually return 0, or this never ends.
     */
    private fun deleteInBatches(deleteBatch: () -> Int): Long {
        var total = 0L
        do {
            val deleted = deleteBatch()
            total += deleted
        } while (deleted > 0)
        return total
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ContentChunkService::class.java)
        private const val DELETE_BATCH_SIZE = 1000
        private const val MIN_EF_SEARCH = 40

        /** The types that have a budget branch (and partial HNSW index) in the nearest-chunk search. */
        val TYPE_BUDGET_SEARCH_TYPES: Set<SearchType> = setOf(SearchType.DRIVE_FILE, SearchType.NEWS_POST, SearchType.WIKI_ARTICLE)

        /** pgvector's text literal of the vector, e.g. `[0.1,0.2]`. */
        fun toPgVector(vector: FloatArray): String = PGvector(vector).toString()

        /**
         * Lowercase hex of the MD5 of the UTF-8 bytes, always 32 characters. It is compared in
         * ingestDocuments to detect changed chunk text.
         */
        private fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        data class SourceDoc(
            val id: String,
            val content: String,
            val name: String?,
            val type: SearchType?,
            val tenantId: UUID?,
        )
    }
}
