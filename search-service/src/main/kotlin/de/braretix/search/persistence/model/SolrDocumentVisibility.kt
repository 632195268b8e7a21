/*
 * Holds a stored visibility record for one searchable document and converts it into the
 * business-layer search result, parsing canonical ids, normalising role lists, and mapping
 * nullable flags and tenant ids.
 */
package de.braretix.search.persistence.model

import de.braretix.search.business.model.SolrVisibilitySearchResult
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import java.util.UUID

class SolrDocumentVisibility(
    var id: String,
    @Enumerated(EnumType.STRING)
    var type: SearchType,
    var visibleByParentId: String? = null,
    var visibleForRoles: Array<String> = arrayOf(),
    var restrictedVisibleForRoles: Array<String> = arrayOf(),
    var useRestrictedVisibility: Boolean?,
    var tenantId: UUID?,
    @Enumerated(EnumType.STRING)
    var app: JustApp? = null,
) {
  /**
   * Because the converter is an extension declared inside the companion, callers need the
   * companion in scope, for example by importing it through Companion.
   */
  companion object {

    fun SolrDocumentVisibility.toSolrVisibilitySearchResult(): SolrVisibilitySearchResult {
      val id = SearchableId.fromCanonicalId(id)
      val visibleById = visibleByParentId?.let { SearchableId.fromCanonicalId(it) }

      // Trimming before building the set merges entries that differ only by whitespace, so ["
      // admin", "admin "] becomes {"admin"}.
      val visibleForRoles = visibleForRoles.map { it.trim() }.toSet()
      val restrictedVisibleForRoles = restrictedVisibleForRoles.map { it.trim() }.toSet()

      // A null useRestrictedVisibility counts as false, while a null tenantId stays null.
      return SolrVisibilitySearchResult(
          id = id,
          type = type,
          visibleByParentId = visibleById,
          visibleForRoles = visibleForRoles,
          restrictedVisibleForRoles = restrictedVisibleForRoles,
          useRestrictedVisibility = useRestrictedVisibility == true,
          tenantId = tenantId?.let { TenantId(it) },
          app = app,
      )
    }
  }
}
