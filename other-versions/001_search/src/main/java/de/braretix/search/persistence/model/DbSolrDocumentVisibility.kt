package de.braretix.search.persistence.model

import de.braretix.search.business.model.SolrVisibilitySearchResult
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
 * Entity entry for table `solr_document_visibility`.
 */
@Entity
@Table(name = "solr_document_visibility")
@EntityListeners(AuditingEntityListener::class)
class DbSolrDocumentVisibility(

    /** Unique id of the searchable object in canonical format. */
    @Id
    var id: String,

    /** Type of this object in Solr index. */
    @Enumerated(EnumType.STRING)
    var type: SearchType,

    /** Canonical id of the parent object, if any. */
    var visibleByParentId: String? = null,

    /**
     * Array of role declarations that should be considered for document visibility.
     */
    @Column(name = "visible_for_roles", columnDefinition = "text[]")
    @JdbcTypeCode(SqlTypes.ARRAY)
    var visibleForRoles: Array<String> = arrayOf(),

    /**
     * Array of role declarations that can be considered for document visibility
     * **if** [useRestrictedVisibility] flag is set.
     */
    @Column(name = "restricted_visible_for_roles", columnDefinition = "text[]")
    @JdbcTypeCode(SqlTypes.ARRAY)
    var restrictedVisibleForRoles: Array<String> = arrayOf(),

    /**
     * If set, the [restrictedVisibleForRoles] determine if searchable item is visible.
     * Otherwise, the [visibleForRoles] determine the visibility.
     */
    var useRestrictedVisibility: Boolean?,

    var tenantId: UUID?,

    /**
     * Set to `true` while a visibility recalculation for this entry is pending.
     */
    @Column(nullable = false)
    var visibilityRecalcPending: Boolean = false,

    @Column(nullable = false, updatable = false)
    @CreatedDate
    var createdAt: Instant,
    @Column(nullable = false)
    @LastModifiedDate
    var updatedAt: Instant
) {
    /**
     * Kept in the companion so callers import the mapper explicitly. The entity stores raw
     * database values, and this mapping turns them into the business model.
     */
    companion object {
        /**
         * Role strings are trimmed and collected into sets, so padded or duplicate entries in the
         * arrays collapse. For example, [" admin", "admin"] becomes {"admin"}. A null
         * useRestrictedVisibility maps to false, so the unrestricted roles apply when the flag was
         * never set. Both ids are parsed with SearchableId.fromCanonicalId, so a stored id that is
         * not canonical surfaces here at mapping time. A null parent id or tenant id stays null.
         */
        fun DbSolrDocumentVisibility.toSolrVisibilitySearchResult(): SolrVisibilitySearchResult =
            SolrVisibilitySearchResult(
                id = SearchableId.fromCanonicalId(id),
                type = this.type,
                visibleByParentId = this.visibleByParentId?.let { SearchableId.fromCanonicalId(it) },
                visibleForRoles = this.visibleForRoles.map { it.trim() }.toSet(),
                restrictedVisibleForRoles = this.restrictedVisibleForRoles.map { it.trim() }.toSet(),
                useRestrictedVisibility = this.useRestrictedVisibility == true,
                tenantId = this.tenantId?.let { TenantId(it) }
            )
    }
}
