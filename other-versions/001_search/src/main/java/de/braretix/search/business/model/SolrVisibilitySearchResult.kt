/*
 * Carries one item's visibility data with typed identifiers. The role lists are sets, so repeated
 * roles collapse into one.
 */
package de.braretix.search.business.model

import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId

/**
 * Type, parent and tenant may be null, and the role sets may hold null entries.
 */
data class SolrVisibilitySearchResult(
        val id: SearchableId,

        val type: SearchType?,

        val visibleByParentId: SearchableId?,

        val visibleForRoles: Set<String?>,

        val restrictedVisibleForRoles: Set<String?>,

        val useRestrictedVisibility: Boolean,

        val tenantId: TenantId?
)
