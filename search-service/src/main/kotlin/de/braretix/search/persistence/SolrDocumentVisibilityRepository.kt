/*
 * Tracks, per indexed document, the tenant, app, role lists, archive date and parent links that
 * decide who may see it, and supports batch recalculation when children drift from their parents.
 * Inconsistent or affected children are flagged through visibility_recalc_pending and then claimed
 * in locked batches by lockNextVisibilityRecalcBatch. existsPendingChildrenOfParentIds tells
 * whether flagged children of given parents remain.
 */
package de.braretix.search.persistence

import de.braretix.search.persistence.model.DbSolrDocumentVisibility
import de.braretix.search.persistence.model.SolrDocumentVisibility
import de.braretix.search.shared.model.SearchType
import jakarta.persistence.QueryHint
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.util.stream.Stream

@Repository
interface SolrDocumentVisibilityRepository : JpaRepository<DbSolrDocumentVisibility, String> {
    fun findAllByType(type: SearchType): List<DbSolrDocumentVisibility>

    /**
     * Walks both parent links downward with no depth limit; UNION rather than UNION ALL drops
     * repeated ids, so a cycle in the links ends the recursion instead of looping. The given
     * parent ids themselves appear only if some of them are descendants of others.
     */
    @Query(
        value =
            """
        WITH RECURSIVE descendants(id) AS (
          SELECT v.id FROM solr_document_visibility v
          WHERE v.visible_by_parent_id IN (:parentIds) OR v.direct_parent_id IN (:parentIds)
          UNION
          SELECT child.id FROM solr_document_visibility child
          JOIN descendants parent ON child.visible_by_parent_id = parent.id OR child.direct_parent_id = parent.id
        )
        SELECT id FROM descendants
      """,
        nativeQuery = true,
    )
    fun findDescendantIds(parentIds: Set<String>): List<String>

    /**
     * Only flagged rows that have a parent qualify; SKIP LOCKED lets concurrent workers take
     * disjoint batches, and the locks hold only while the calling transaction is open.
     */
    @Query(
        value =
            """
            SELECT child.*
            FROM solr_document_visibility child
            WHERE child.visibility_recalc_pending = true
              AND (child.visible_by_parent_id IS NOT NULL OR child.direct_parent_id IS NOT NULL)
            ORDER BY child.id
            LIMIT :limit
            FOR UPDATE SKIP LOCKED
        """,
        nativeQuery = true,
    )
    fun lockNextVisibilityRecalcBatch(limit: Int): List<DbSolrDocumentVisibility>

    /**
     * Flags a child in any of these cases: its visible-by parent has a tenant but the child has
     * none; the parent has restricted roles but the child has none; or the child has no roles
     * while the parent's effective role list is non-empty. A child is also flagged when its direct
     * parent is archived and the child is either not archived or archived later than the parent.
     * Rows already flagged are skipped, so the count covers only newly flagged rows.
     */
    @Modifying
    @Transactional
    @Query(
        value =
            """
            UPDATE solr_document_visibility child
            SET visibility_recalc_pending = true
            WHERE child.visibility_recalc_pending = false
              AND (
                EXISTS (
                  SELECT 1
                  FROM solr_document_visibility parent
                  WHERE parent.id = child.visible_by_parent_id
                    AND (
                      (child.tenant_id IS NULL AND parent.tenant_id IS NOT NULL)
                      OR (
                        coalesce(cardinality(child.restricted_visible_for_roles), 0) = 0
                        AND coalesce(cardinality(parent.restricted_visible_for_roles), 0) > 0
                      )
                      OR (
                        coalesce(cardinality(child.visible_for_roles), 0) = 0
                        AND (
                          (coalesce(parent.use_restricted_visibility, false) = true
                           AND coalesce(cardinality(parent.restricted_visible_for_roles), 0) > 0)
                          OR
                          (coalesce(parent.use_restricted_visibility, false) = false
                           AND coalesce(cardinality(parent.visible_for_roles), 0) > 0)
                        )
                      )
                    )
                )
                OR EXISTS (
                  SELECT 1
                  FROM solr_document_visibility parent
                  WHERE parent.id = child.direct_parent_id
                    AND parent.archive_date IS NOT NULL
                    AND (child.archive_date IS NULL OR child.archive_date > parent.archive_date)
                )
              )
        """,
        nativeQuery = true,
    )
    fun markVisibilityRecalcPendingForInconsistencies(): Int

    /**
     * Flags immediate children only, through either parent link; rows that are already flagged are
     * left out of the returned count.
     */
    @Modifying
    @Transactional
    @Query(
        """
        UPDATE DbSolrDocumentVisibility v
        SET v.visibilityRecalcPending = true
        WHERE (v.visibleByParentId IN :parentIds OR v.directParentId IN :parentIds)
          AND v.visibilityRecalcPending = false
        """,
    )
    fun markVisibilityRecalcPendingByParentIds(parentIds: Set<String>): Int

    @Query(
        value =
            """
        SELECT EXISTS (
            SELECT 1 FROM solr_document_visibility v
            WHERE (v.visible_by_parent_id IN (:parentIds) OR v.direct_parent_id IN (:parentIds))
              AND v.visibility_recalc_pending = true
        )
        """,
        nativeQuery = true,
    )
    fun existsPendingChildrenOfParentIds(parentIds: Set<String>): Boolean

    @Transactional
    @Modifying
    fun deleteAllByType(type: SearchType)

    /**
     * Matches only the visible-by link, not direct_parent_id. The stream must be consumed and
     * closed inside a transaction, and the hints fetch 1000 rows per round trip and skip dirty
     * checking.
     */
    @Query(
        """
    SELECT new de.braretix.search.persistence.model.SolrDocumentVisibility(
      v.id, v.type, v.visibleByParentId, v.visibleForRoles, v.restrictedVisibleForRoles, v.useRestrictedVisibility, v.tenantId, v.app
    ) FROM DbSolrDocumentVisibility v
    WHERE v.visibleByParentId IN :parentIds
  """,
    )
    @QueryHints(
        value = [
            QueryHint(name = "org.hibernate.fetchSize", value = "1000"),
            QueryHint(name = "org.hibernate.readOnly", value = "true"),
        ],
    )
    fun streamAllByVisibleByParentIdIn(parentIds: Set<String>): Stream<SolrDocumentVisibility>

    /**
     * Derived delete: Spring Data loads the matching entities and removes them one by one, unlike
     * the bulk JPQL deletes.
     */
    @Transactional
    fun deleteAllByVisibleByParentIdIn(parentIds: Set<String>)
}
