/*
 * Maps one row of solr_document_visibility, which holds a document's visibility data: the parent
 * it inherits visibility from, its role lists, a restricted-visibility flag, its tenant, app and
 * archive dates, and a pending-recalculation flag. The companion extension turns a loaded row into
 * the business-level SolrVisibilitySearchResult and parses the canonical id strings back into
 * SearchableId values. The auditing listener fills the timestamps, so callers do not set them.
 */
package de.braretix.search.persistence.model

import de.braretix.search.business.model.SolrVisibilitySearchResult
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EntityListeners
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener

/**
 * Both role lists are PostgreSQL text[] columns bound as SQL arrays, and each defaults to an empty
 * array rather than null. visibilityRecalcPending is non-null and starts false. createdAt is not
 * updatable, so it is never rewritten after the insert.
 */
@Entity
@Table(name = "solr_document_visibility")
@EntityListeners(AuditingEntityListener::class)
class DbSolrDocumentVisibility(
    @Id
    var id: String,

    @Enumerated(EnumType.STRING)
    var type: SearchType,

    var visibleByParentId: String? = null,

    @Column(name = "visible_for_roles", columnDefinition = "text[]")
    @JdbcTypeCode(SqlTypes.ARRAY)
    var visibleForRoles: Array<String> = emptyArray(),

    @Column(name = "restricted_visible_for_roles", columnDefinition = "text[]")
    @JdbcTypeCode(SqlTypes.ARRAY)
    var restrictedVisibleForRoles: Array<String> = emptyArray(),

    var useRestrictedVisibility: Boolean?,

    var tenantId: UUID?,

    @Column(nullable = false)
    var visibilityRecalcPending: Boolean = false,

    @Column(updatable = false, nullable = false)
    @CreatedDate
    var createdAt: Instant,

    @Column(nullable = false)
    @LastModifiedDate
    var updatedAt: Instant,

    @Enumerated(EnumType.STRING)
    var app: JustApp? = null,

    var archiveDate: Instant? = null,

    var ownArchiveDate: Instant? = null,

    var directParentId: String? = null,
) {
    /**
     * Because the mapper is declared as an extension inside the companion, callers outside the
     * class must import it from there.
     */
    companion object {
        /**
         * Each role string is trimmed and then de-duplicated by toSet, so a stored [" admin",
         * "admin"] becomes {"admin"}. A null useRestrictedVisibility maps to false.
         * visibleByParentId, directParentId and tenantId are converted only when present and
         * otherwise stay null.
         */
        fun DbSolrDocumentVisibility.toSolrVisibilitySearchResult() =
            SolrVisibilitySearchResult(
                id = SearchableId.fromCanonicalId(this.id),
                type = this.type,
                visibleByParentId = this.visibleByParentId?.let { SearchableId.fromCanonicalId(it) },
                visibleForRoles = this.visibleForRoles.map { it.trim() }.toSet(),
                restrictedVisibleForRoles = this.restrictedVisibleForRoles.map { it.trim() }.toSet(),
                useRestrictedVisibility = this.useRestrictedVisibility == true,
                tenantId = this.tenantId?.let { TenantId(it) },
                app = this.app,
                archiveDate = this.archiveDate,
                ownArchiveDate = this.ownArchiveDate,
                directParentId = this.directParentId?.let { SearchableId.fromCanonicalId(it) },
            )
    }
}
