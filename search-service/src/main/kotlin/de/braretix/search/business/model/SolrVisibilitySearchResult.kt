/*
 * Carries the visibility data of one searchable id: its type, an optional parent id, two role sets
 * with a restricted-visibility flag, a tenant, and app, archive dates and direct parent, which
 * alone default to null.
 */
package de.braretix.search.business.model

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId

import java.time.Instant

data class SolrVisibilitySearchResult(
    val id: SearchableId,
    val type: SearchType?,
    val visibleByParentId: SearchableId?,
    val visibleForRoles: Set<String>,
    val restrictedVisibleForRoles: Set<String>,
    val useRestrictedVisibility: Boolean,
    val tenantId: TenantId?,
    val app: JustApp? = null,
    val archiveDate: Instant? = null,
    val ownArchiveDate: Instant? = null,
    val directParentId: SearchableId? = null,
)
