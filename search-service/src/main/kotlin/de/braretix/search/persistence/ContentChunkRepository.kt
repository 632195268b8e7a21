/*
 * Stores text chunks of indexed documents together with their pgvector embeddings and runs the
 * vector search over them. Chunks link to solr_document_visibility by document id, and that table
 * supplies the tenant, app, role and archive filters as well as the parent links used for bulk
 * deletes. Embedding work is queue-like: lockNextBatch claims chunks with a null embedding and
 * writeEmbedding fills them in, within one transaction. A search transaction can first call
 * setIterativeScanStrictOrder and setHnswEfSearch, whose settings last only until that transaction
 * ends, and then searchTopKByTypeBudgetsDocCapped.
 */
package de.braretix.search.persistence

import de.braretix.search.persistence.model.DbContentChunk
import de.braretix.search.persistence.model.NearestChunkRow
import de.braretix.search.persistence.model.PendingChunkRow
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

interface ContentChunkRepository : JpaRepository<DbContentChunk, UUID> {
    /**
     * Spring Data derives the query from the method name; an unknown document id yields an empty
     * list.
     */
    fun findByDocumentId(documentId: String): List<DbContentChunk>

    /**
     * Returns null when the document has no chunk with that index.
     */
    fun findByDocumentIdAndChunkIndex(
        documentId: String,
        chunkIndex: Int,
    ): DbContentChunk?

    fun deleteByDocumentId(documentId: String): Long

    /**
     * EXISTS stops at the first matching chunk, so the check stays cheap even for tenants with
     * many chunks; chunks whose document has no visibility row never count.
     */
    @Query(
        nativeQuery = true,
        value = """
            SELECT EXISTS (
                SELECT 1
                FROM content_chunk c
                JOIN solr_document_visibility v ON v.id = c.document_id
                WHERE v.tenant_id = :tenantId
            )
        """,
    )
    fun existsByTenantId(
        @Param("tenantId") tenantId: UUID,
    ): Boolean

    /**
     * Deletes at most batchSize chunks of the tenant per call and returns how many went, so
     * repeated calls until it returns 0 clear the tenant in short transactions; for example, 2,500
     * chunks with batchSize 1,000 take calls returning 1000, 1000, 500 and 0.
     */
    @Modifying
    @Transactional
    @Query(
        nativeQuery = true,
        value = """
            DELETE FROM content_chunk
            WHERE id IN (
                SELECT c.id
                FROM content_chunk c
                JOIN solr_document_visibility v ON v.id = c.document_id
                WHERE v.tenant_id = :tenantId
                LIMIT :batchSize
            )
        """,
    )
    fun deleteBatchByTenantId(
        @Param("tenantId") tenantId: UUID,
        @Param("batchSize") batchSize: Int,
    ): Int

    /**
     * The LEFT JOIN makes v.tenant_id null both when a chunk has no visibility row and when its
     * row has no tenant, so these batches cover exactly the rows counted by countWithoutVisibility
     * plus countWithUnassignedVisibility.
     */
    @Modifying
    @Transactional
    @Query(
        nativeQuery = true,
        value = """
            DELETE FROM content_chunk
            WHERE id IN (
                SELECT c.id
                FROM content_chunk c
                LEFT JOIN solr_document_visibility v ON v.id = c.document_id
                WHERE v.tenant_id IS NULL
                LIMIT :batchSize
            )
        """,
    )
    fun deleteBatchWithoutTenant(
        @Param("batchSize") batchSize: Int,
    ): Int

    /**
     * Counts only chunks without any visibility row; chunks whose row exists but has a null tenant
     * are counted by countWithUnassignedVisibility.
     */
    @Query(
        nativeQuery = true,
        value = """
            SELECT count(*) FROM content_chunk c
            WHERE NOT EXISTS (SELECT 1 FROM solr_document_visibility v WHERE v.id = c.document_id)
        """,
    )
    fun countWithoutVisibility(): Long

    /**
     * Inner join, so only chunks that do have a visibility row with a null tenant are counted.
     */
    @Query(
        nativeQuery = true,
        value = """
            SELECT count(*) FROM content_chunk c
            JOIN solr_document_visibility v ON v.id = c.document_id
            WHERE v.tenant_id IS NULL
        """,
    )
    fun countWithUnassignedVisibility(): Long

    /**
     * A bulk JPQL delete runs in the database without loading entities, so DbContentChunk
     * instances that are already loaded are not updated; it needs a surrounding transaction
     * because the method declares none of its own.
     */
    @Modifying
    @Query("DELETE FROM DbContentChunk c WHERE c.documentId IN :documentIds")
    fun deleteAllByDocumentIdIn(
        @Param("documentIds") documentIds: Collection<String>,
    ): Int

    /**
     * Matches only documents whose visible-by or direct parent is in parentIds, one level deep; to
     * clear a whole subtree, pass ids obtained from
     * SolrDocumentVisibilityRepository.findDescendantIds.
     */
    @Modifying
    @Query(
        """
        DELETE FROM DbContentChunk c
        WHERE c.documentId IN (
            SELECT v.id FROM DbSolrDocumentVisibility v
            WHERE v.visibleByParentId IN :parentIds OR v.directParentId IN :parentIds
        )
        """,
    )
    fun deleteAllByParentIdIn(
        @Param("parentIds") parentIds: Collection<String>,
    ): Int

    /**
     * Trims the chunks past the new last index after a document is re-chunked: a document that had
     * chunks 0–4 and now has 0–2 is called with maxChunkIndex 2 and loses chunks 3 and 4.
     */
    @Modifying
    fun deleteByDocumentIdAndChunkIndexGreaterThan(
        documentId: String,
        maxChunkIndex: Int,
    ): Long

    /**
     * Lock up to [limit] chunks that still need an embedding, skipping rows
     * already locked by other transactions (`FOR UPDATE SKIP LOCKED`).
     * Returns the projection [PendingChunkRow] (id, content, hash).
     */
    @Query(
        nativeQuery = true,
        value =
            """
            SELECT id, content, content_md5 
            FROM content_chunk
            WHERE embedding IS NULL
            ORDER BY updated_at NULLS FIRST, id
            LIMIT :limit
            FOR UPDATE SKIP LOCKED
        """,
    )
    /**
     * The row locks last only until the calling transaction ends, so writeEmbedding for these rows
     * must run in the same transaction; NULLS FIRST puts chunks never stamped with updated_at
     * ahead of older ones, and the id tie-break keeps the order stable.
     */
    fun lockNextBatch(limit: Int): List<PendingChunkRow>

    /**
     * Write the computed embedding for a single chunk and update `updated_at`.
     *
     * The embedding is passed as a text literal that the DB casts to the
     * pgvector `vector` type.
     */
    @Modifying
    @Query(
        nativeQuery = true,
        value =
            """
            UPDATE content_chunk
            SET embedding = CAST(:vectorString AS vector),
                updated_at = now()
            WHERE id = :id
        """,
    )
    /**
     * The text must be a pgvector literal such as [0.1,0.2,0.3] with the column's dimension,
     * otherwise the cast fails; returns 0 when no chunk has that id. Once the embedding is
     * non-null, the row drops out of lockNextBatch and countPending.
     */
    fun writeEmbedding(
        id: UUID,
        vectorString: String,
    ): Int

    /** Counts the chunks that still have no embedding. */
    @Query("SELECT COUNT(*) FROM DbContentChunk WHERE embedding IS NULL")
    fun countPending(): Long

    /**
     * Nearest-neighbour search over content chunks with a per-type budget,
     * filtered by tenant, apps, roles and archive status, keeping at most
     * [maxChunksPerDoc] chunks per document.
     */
    @Query(
        nativeQuery = true,
        value =
            """
    WITH acl AS NOT MATERIALIZED (
        SELECT
            v.id AS document_id,
            v.type
        FROM solr_document_visibility v
        WHERE v.tenant_id = :tenantId
          AND v.app = ANY(CAST(:apps AS text[]))
          AND (
              :archiveStatus = 'ALL'
              OR (
                  :archiveStatus = 'NOT_ARCHIVED'
                  AND (v.archive_date IS NULL OR v.archive_date > (CURRENT_TIMESTAMP AT TIME ZONE 'UTC'))
              )
              OR (
                  :archiveStatus = 'ARCHIVED'
                  AND v.archive_date <= (CURRENT_TIMESTAMP AT TIME ZONE 'UTC')
              )
          )
          AND (
              (
                  v.use_restricted_visibility = TRUE
                  AND v.restricted_visible_for_roles && CAST(:roles AS text[])
              )
              OR
              (
                  COALESCE(v.use_restricted_visibility, FALSE) = FALSE
                  AND v.visible_for_roles && CAST(:roles AS text[])
              )
          )
    ),
    candidates AS (

        /*
         * Find the nearest DRIVE_FILE chunks.
         *
         * The fixed type predicate allows PostgreSQL to use the
         * DRIVE_FILE partial HNSW index.
         *
         * LIMIT is applied inside this branch so that only the requested
         * number of nearest DRIVE_FILE candidates enters the later merge.
         */
        (
            SELECT
                c.id,
                c.document_id,
                c.chunk_index,
                c.content,
                'DRIVE_FILE'::text AS type,
                (c.embedding <=> CAST(:q AS vector)) AS distance
            FROM content_chunk c
            WHERE c.type = 'DRIVE_FILE'
              AND EXISTS (
                  SELECT 1
                  FROM acl a
                  WHERE a.document_id = c.document_id
                    AND a.type = 'DRIVE_FILE'
                  LIMIT 1 OFFSET 0
              )
            /*
             * Keep the distance expression directly in ORDER BY.
             *
             * pgvector requires ORDER BY on the vector distance operator
             * together with LIMIT in order to use the HNSW ANN index.
             */
            ORDER BY c.embedding <=> CAST(:q AS vector)
            LIMIT :driveFileK
        )

        UNION ALL

        /*
         * Find the nearest NEWS_POST chunks.
         *
         * This branch intentionally repeats the search instead of using a
         * generic type parameter. The literal predicate allows
         * PostgreSQL to choose the NEWS_POST partial HNSW index directly.
         */
        (
            SELECT
                c.id,
                c.document_id,
                c.chunk_index,
                c.content,
                'NEWS_POST'::text AS type,
                (c.embedding <=> CAST(:q AS vector)) AS distance
            FROM content_chunk c
            WHERE c.type = 'NEWS_POST'
              AND EXISTS (
                  SELECT 1
                  FROM acl a
                  WHERE a.document_id = c.document_id
                    AND a.type = 'NEWS_POST'
                  LIMIT 1 OFFSET 0
              )
            ORDER BY c.embedding <=> CAST(:q AS vector)
            LIMIT :newsPostK
        )

        UNION ALL

        /*
         * Find the nearest WIKI_ARTICLE chunks.
         *
         * The fixed predicate allows PostgreSQL to search only the
         * WIKI_ARTICLE HNSW graph instead of traversing the global HNSW
         * graph and filtering unrelated document types afterwards.
         */
        (
            SELECT
                c.id,
                c.document_id,
                c.chunk_index,
                c.content,
                'WIKI_ARTICLE'::text AS type,
                (c.embedding <=> CAST(:q AS vector)) AS distance
            FROM content_chunk c
            WHERE c.type = 'WIKI_ARTICLE'
              AND EXISTS (
                  SELECT 1
                  FROM acl a
                  WHERE a.document_id = c.document_id
                    AND a.type = 'WIKI_ARTICLE'
                  LIMIT 1 OFFSET 0
              )
            ORDER BY c.embedding <=> CAST(:q AS vector)
            LIMIT :wikiArticleK
        )
    ),
    
    /*
     * Limit how many chunks of the same document may contribute to the
     * final RAG context.
     *
     * Each document type has already contributed only its nearest ANN
     * candidates at this point, so the window function operates on a small
     * candidate set instead of all content chunks.
     *
     * ROW_NUMBER orders chunks of the same document by vector distance.
     * Only the nearest maxChunksPerDoc chunks of each document are kept.
     */
    doc_capped AS (
        SELECT *
        FROM (
            SELECT
                c.*,
                ROW_NUMBER() OVER (
                    PARTITION BY c.document_id
                    ORDER BY c.distance ASC
                ) AS rn_doc
            FROM candidates c
        ) x
        WHERE x.rn_doc <= :maxChunksPerDoc
    )
    
    /*
     * Merge the candidates returned by all document-type searches.
     *
     * The individual per-type budgets have already been applied inside
     * their respective HNSW searches. The final ordering therefore only
     * has to rank the small merged candidate set by vector distance.
     */
    SELECT
        id,
        document_id,
        chunk_index,
        content,
        type,
        distance
    FROM doc_capped
    ORDER BY distance ASC
    """,
    )
    /**
     * Each type branch returns at most its own K nearest chunks that pass the acl filter, then
     * each document keeps only its nearest maxChunksPerDoc of them. Example: driveFileK 10,
     * newsPostK 5, wikiArticleK 5 and maxChunksPerDoc 2 give at most 20 candidates; if six of the
     * ten drive-file hits belong to one file, four are dropped and 16 rows come back. An empty
     * roles or apps array, or an archiveStatus other than ALL, NOT_ARCHIVED or ARCHIVED, matches
     * no document and yields an empty result. Types other than these three are never searched.
     */
    fun searchTopKByTypeBudgetsDocCapped(
        @Param("q") qVectorLiteral: String,
        @Param("driveFileK") driveFileK: Int,
        @Param("newsPostK") newsPostK: Int,
        @Param("wikiArticleK") wikiArticleK: Int,
        @Param("tenantId") tenantId: UUID,
        @Param("roles") roles: Array<String>,
        @Param("apps") apps: Array<String>,
        @Param("maxChunksPerDoc") maxChunksPerDoc: Int,
        @Param("archiveStatus") archiveStatus: String = "NOT_ARCHIVED",
    ): List<NearestChunkRow>

    /**
     * Enables pgvector's strict-order iterative HNSW scan for the current
     * transaction.
     */
    @Modifying(flushAutomatically = false, clearAutomatically = false)
    @Query(
        value = "SET LOCAL hnsw.iterative_scan = 'strict_order'",
        nativeQuery = true,
    )
    /**
     * SET LOCAL affects only the current transaction, so this must be called inside the same
     * transaction as the search; outside a transaction block PostgreSQL does not keep the setting.
     */
    fun setIterativeScanStrictOrder()

    /**
     * Sets the HNSW search-time candidate-list size (`hnsw.ef_search`) for the
     * current transaction and returns the applied value.
     */
    @Query(
        value = "SELECT set_config('hnsw.ef_search', CAST(:efSearch AS text), true)",
        nativeQuery = true,
    )
    fun setHnswEfSearch(
        @Param("efSearch") efSearch: Int,
    ): String

    /**
     * Extract the installed pgvector extension version.
     */
    @Query(
        value = "SELECT extversion FROM pg_extension WHERE extname = 'vector'",
        nativeQuery = true,
    )
    /**
     * Returns null when the vector extension is not installed in the database.
     */
    fun findPgVectorVersion(): String?

    /**
     * Return the chunks of a document whose index lies between [fromIndex]
     * and [toIndex], ordered by chunk index.
     */
    @Query(
        """
    SELECT c
    FROM DbContentChunk c
    WHERE c.documentId = :documentId
      AND c.chunkIndex BETWEEN :fromIndex AND :toIndex
    ORDER BY c.chunkIndex
    """,
    )
    /**
     * BETWEEN includes both ends, so fromIndex 3 and toIndex 5 return chunks 3, 4 and 5 where they
     * exist; a fromIndex greater than toIndex returns an empty list.
     */
    fun findByDocumentIdAndChunkIndexBetween(
        @Param("documentId") documentId: String,
        @Param("fromIndex") fromIndex: Int,
        @Param("toIndex") toIndex: Int,
    ): List<DbContentChunk>
}
