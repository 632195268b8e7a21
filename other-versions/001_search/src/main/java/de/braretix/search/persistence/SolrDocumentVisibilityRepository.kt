/*
 * Spring Data repository for per-document visibility rows, where a child row can take its
 * visibility from a parent named by visible_by_parent_id. Recalculation is flag driven: rows are
 * marked visibility_recalc_pending either for given parents or where a child lacks data its parent
 * has. A worker then claims flagged children in locked batches. The parent-keyed stream and delete
 * methods work on the children of a set of parents.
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
     * Claims up to limit flagged child rows in id order; SKIP LOCKED keeps concurrent workers on
     * disjoint rows for the duration of their transaction.
     */
    @Query(
        value = """
            SELECT child.*
            FROM solr_document_visibility child
            WHERE child.visibility_recalc_pending = true
              AND child.visible_by_parent_id IS NOT NULL
            ORDER BY child.id
            LIMIT :limit
            FOR UPDATE SKIP LOCKED
        """,
        nativeQuery = true
    )
    fun lockNextVisibilityRecalcBatch(limit: Int): List<DbSolrDocumentVisibility>

    /**
     * Flags a child that is not yet pending when it lacks a tenant its parent has, lacks
     * restricted roles its parent has, or lacks visible roles while the parent's effective list is
     * non-empty. The effective list is the restricted one when use_restricted_visibility is true
     * and the visible one otherwise. COALESCE makes null and empty arrays count the same.
     */
    @Transactional
    @Modifying
    @Query(
        value = """
            UPDATE solr_document_visibility child
            SET visibility_recalc_pending = true
            FROM solr_document_visibility parent
            WHERE child.visible_by_parent_id = parent.id
              AND child.visible_by_parent_id IS NOT NULL
              AND child.visibility_recalc_pending = false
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
        """,
        nativeQuery = true
    )
    fun markVisibilityRecalcPendingForInconsistencies(): Int

    /**
     * Rows already pending are skipped, so the returned count covers only newly flagged children.
     */
    @Transactional
    @Modifying
    @Query(
        """
        UPDATE DbSolrDocumentVisibility v
        SET v.visibilityRecalcPending = true
        WHERE v.visibleByParentId IN :parentIds
          AND v.visibilityRecalcPending = false
        """
    )
    fun markVisibilityRecalcPendingByParentIds(parentIds: Set<String>): Int

    @Transactional
    @Modifying
    fun deleteAllByType(type: SearchType)

    /**
     * Read-only projection fetched 1000 rows at a time; Spring Data streams need an open
     * transaction and should be closed by the caller.
     */
    @QueryHints(
        value = [
            QueryHint(name = "org.hibernate.fetchSize", value = "1000"),
            QueryHint(name = "org.hibernate.readOnly", value = "true")
        ]
    )
    @Query(
        """
    SELECT new de.braretix.search.persistence.model.SolrDocumentVisibility(
      v.id, v.type, v.visibleByParentId, v.visibleForRoles, v.restrictedVisibleForRoles, v.useRestrictedVisibility, v.tenantId
    ) FROM DbSolrDocumentVisibility v
    WHERE v.visibleByParentId IN :parentIds
  """
    )
    fun streamAllByVisibleByParentIdIn(parentIds: Set<String>): Stream<SolrDocumentVisibility>

    @Transactional
    fun deleteAllByVisibleByParentIdIn(parentIds: Set<String>)

}
