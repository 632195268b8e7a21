/*
 * Spring Data repository for embedded text chunks of documents, backed by PostgreSQL with the
 * pgvector extension. Embedding work runs lockNextBatch and then writeEmbedding inside one
 * transaction. The search queries first build the set of documents that a tenant's roles may see
 * from solr_document_visibility, keep only chunks that already have an embedding, and rank them by
 * vector distance to the query literal. Results come back as row projections rather than entities.
 */
package de.braretix.search.persistence

import de.braretix.search.persistence.model.DbContentChunk
import de.braretix.search.persistence.model.NearestChunkRow
import de.braretix.search.persistence.model.PendingChunkRow
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import java.util.UUID

interface ContentChunkRepository : JpaRepository<DbContentChunk, UUID> {
    fun findByDocumentId(documentId: String): List<DbContentChunk>
    fun findByDocumentIdAndChunkIndex(documentId: String, chunkIndex: Int): DbContentChunk?
    fun deleteByDocumentId(documentId: String): Long
    /**
     * Removes the chunks left over after a document shrinks: if it now has chunks 0 to 2, passing
     * 2 deletes index 3 and above.
     */
    @Modifying
    fun deleteByDocumentIdAndChunkIndexGreaterThan(documentId: String, maxChunkIndex: Int): Long

    /**
     * Picks up to limit chunks that still lack an embedding, with never-updated rows first and id
     * as the tie breaker. SKIP LOCKED lets parallel workers take disjoint batches, and the row
     * locks last only as long as the caller's transaction.
     */
    @Query(
        value = """
            SELECT id, content, content_md5 
            FROM content_chunk
            WHERE embedding IS NULL
            ORDER BY updated_at NULLS FIRST, id
            LIMIT :limit
            FOR UPDATE SKIP LOCKED
        """,
        nativeQuery = true
    )
    fun lockNextBatch(limit: Int): List<PendingChunkRow>

    /**
     * The vector must be in pgvector text form, such as [0.1,0.2]. The result is the number of
     * updated rows, which is 0 when the id does not exist.
     */
    @Modifying
    @Query(
        value = """
            UPDATE content_chunk
            SET embedding = CAST(:vectorString AS vector),
                updated_at = now()
            WHERE id = :id
        """,
        nativeQuery = true
    )
    fun writeEmbedding(
        id: UUID,
        vectorString: String
    ): Int

    @Query("SELECT COUNT(*) FROM DbContentChunk WHERE embedding IS NULL")
    fun countPending(): Long

    /**
     * This access rule is shared by the search queries: when use_restricted_visibility is true,
     * the caller's roles must overlap restricted_visible_for_roles; otherwise, including when the
     * flag is null, they must overlap visible_for_roles. The && operator needs only one common
     * role. The <=> operator is pgvector's cosine distance, where smaller means closer, and the k
     * nearest allowed chunks across all given types are returned.
     */
    @Query(
        value = """
            WITH acl AS (
              SELECT v.id AS document_id, v.type
              FROM solr_document_visibility v
              WHERE v.tenant_id = :tenantId
                AND v.type IN (:types)
                AND (
                  (v.use_restricted_visibility = TRUE  AND v.restricted_visible_for_roles && CAST(:roles AS text[]))
                  OR
                  (COALESCE(v.use_restricted_visibility, FALSE) = FALSE AND v.visible_for_roles && CAST(:roles AS text[]))
                )
            ),
            allowed_chunks AS MATERIALIZED (
              SELECT c.*, acl.type
              FROM content_chunk c
              JOIN acl ON acl.document_id = c.document_id
              WHERE c.embedding IS NOT NULL
            )
            SELECT
              id, document_id, chunk_index, content, type,
              (embedding <=> CAST(:q AS vector)) AS distance
            FROM allowed_chunks
            ORDER BY (embedding <=> CAST(:q AS vector)) ASC
            LIMIT :k;
    """,
        nativeQuery = true
    )
    fun searchGlobalTopKByRolesAndTenantId(
        @Param("q") qVectorLiteral: String,
        @Param("types") types: List<String>,
        @Param("tenantId") tenantId: UUID,
        @Param("roles") roles: Array<String>,
        @Param("k") k: Int
    ): List<NearestChunkRow>

    /**
     * Gives each type its own budget. Types and ks are paired by position, so types [A, B] with ks
     * [5, 3] take up to 5 nearest A chunks and 3 nearest B chunks, and the join drops any type
     * without a matching k. The per-document cap is applied after the budgets, so a result can
     * hold fewer rows than the sum of ks. The final list is sorted by distance across types.
     */
    @Query(
        value = """
        WITH acl AS (
          SELECT v.id AS document_id, v.type
          FROM solr_document_visibility v
          WHERE v.tenant_id = :tenantId
            AND v.type = ANY(CAST(:types AS text[]))
            AND (
              (v.use_restricted_visibility = TRUE AND v.restricted_visible_for_roles && CAST(:roles AS text[]))
              OR
              (COALESCE(v.use_restricted_visibility, FALSE) = FALSE AND v.visible_for_roles && CAST(:roles AS text[]))
            )
        ),
        allowed_chunks AS MATERIALIZED (
          SELECT c.*, acl.type
          FROM content_chunk c
          JOIN acl ON acl.document_id = c.document_id
          WHERE c.embedding IS NOT NULL
        ),
        params AS (
          SELECT
            t.type,
            k.k AS k
          FROM unnest(CAST(:types AS text[])) WITH ORDINALITY AS t(type, ord)
          JOIN unnest(CAST(:ks AS int[]))   WITH ORDINALITY AS k(k, ord)
            ON k.ord = t.ord
        ),
        candidates AS (
          SELECT s.*
          FROM params p
          CROSS JOIN LATERAL (
            SELECT
              c.id,
              c.document_id,
              c.chunk_index,
              c.content,
              p.type AS type,
              (c.embedding <=> CAST(:q AS vector)) AS distance
            FROM allowed_chunks c
            WHERE c.type = p.type
            ORDER BY (c.embedding <=> CAST(:q AS vector)) ASC
            LIMIT p.k
          ) s
        ),
        doc_capped AS (
          SELECT *
          FROM (
            SELECT
              c.*,
              ROW_NUMBER() OVER (PARTITION BY c.document_id ORDER BY c.distance ASC) AS rn_doc
            FROM candidates c
          ) x
          WHERE x.rn_doc <= :maxChunksPerDoc
        )
        SELECT
          id,
          document_id,
          chunk_index,
          content,
          type,
          distance
        FROM doc_capped
        ORDER BY distance ASC;
    """,
        nativeQuery = true
    )
    fun searchTopKByTypeBudgetsDocCapped(
        @Param("q") qVectorLiteral: String,
        @Param("types") types: Array<String>,
        @Param("ks") ks: IntArray,
        @Param("tenantId") tenantId: UUID,
        @Param("roles") roles: Array<String>,
        @Param("maxChunksPerDoc") maxChunksPerDoc: Int
    ): List<NearestChunkRow>

    /**
     * Limited to the given document ids that pass the access rule. Each document contributes at
     * most maxChunksPerDoc of its nearest chunks before the overall top k is taken, so with a cap
     * of 2 and k of 10, at least five documents are needed to fill the result.
     */
    @Query(
        value = """
        WITH acl AS (
          SELECT v.id AS document_id, v.type
          FROM solr_document_visibility v
          WHERE v.tenant_id = :tenantId
            AND v.id = ANY(CAST(:documentIds AS text[]))
            AND (
              (v.use_restricted_visibility = TRUE AND v.restricted_visible_for_roles && CAST(:roles AS text[]))
              OR
              (COALESCE(v.use_restricted_visibility, FALSE) = FALSE AND v.visible_for_roles && CAST(:roles AS text[]))
            )
        ),
        allowed_chunks AS MATERIALIZED (
          SELECT c.*, acl.type
          FROM content_chunk c
          JOIN acl ON acl.document_id = c.document_id
          WHERE c.embedding IS NOT NULL
        ),
        doc_capped AS (
          SELECT *
          FROM (
            SELECT
              c.*,
              ROW_NUMBER() OVER (PARTITION BY c.document_id ORDER BY (c.embedding <=> CAST(:q AS vector)) ASC) AS rn_doc
            FROM allowed_chunks c
          ) x
          WHERE x.rn_doc <= :maxChunksPerDoc
        )
        SELECT
          id,
          document_id,
          chunk_index,
          content,
          type,
          (embedding <=> CAST(:q AS vector)) AS distance
        FROM doc_capped
        ORDER BY distance ASC
        LIMIT :k;
    """,
        nativeQuery = true
    )
    fun searchTopKByDocumentIds(
        @Param("q") qVectorLiteral: String,
        @Param("tenantId") tenantId: UUID,
        @Param("roles") roles: Array<String>,
        @Param("documentIds") documentIds: Array<String>,
        @Param("maxChunksPerDoc") maxChunksPerDoc: Int,
        @Param("k") k: Int
    ): List<NearestChunkRow>

    /**
     * BETWEEN is inclusive, so 3 to 5 returns indexes 3, 4 and 5 in order; a fromIndex above
     * toIndex returns an empty list.
     */
    @Query(
        """
    SELECT c
    FROM DbContentChunk c
    WHERE c.documentId = :documentId
      AND c.chunkIndex BETWEEN :fromIndex AND :toIndex
    ORDER BY c.chunkIndex
    """
    )
    fun findByDocumentIdAndChunkIndexBetween(
        @Param("documentId") documentId: String,
        @Param("fromIndex") fromIndex: Int,
        @Param("toIndex") toIndex: Int
    ): List<DbContentChunk>
}
