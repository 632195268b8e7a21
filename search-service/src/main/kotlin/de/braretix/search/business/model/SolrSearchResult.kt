package de.braretix.search.business.model

import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import org.apache.solr.client.solrj.beans.Field
import java.io.Serializable
import java.util.Date

/**
 * Result of a Solr query.
 *
 * @property id The searchable id
 * @property type The searchable type
 * @property modifyDate The date of the last time the document of the searchable has
 *   been modified.
 * @property justApp The id of the app containing the searchable.
 * @property parentId ID of this object's parent.
 * @property visibleForRoles A list of role names that are allowed to see this object.
 * @property restrictedVisibleForRoles A list of role names used for the restricted visibility.
 * @property useRestrictedVisibility If the object uses the restricted visibility.
 */
data class SolrSearchResult(
    @field:Field("id")
    var id: String = "",
    @field:Field("type")
    var type: String = "",
    @field:Field("modify_date")
    var modifyDate: Date = Date(),
    @field:Field("name")
    var name: String = "",
    @field:Field("content")
    var content: List<String> = emptyList(),
    @field:Field("just_app_id")
    var justApp: String = "",
    @field:Field("parent_id")
    var parentId: String = "",
    @field:Field("use_restricted_visibility")
    var useRestrictedVisibility: Boolean = false,
    @field:Field("visible_by_parent_id")
    var visibleByParentId: String = "",
    @field:Field("visible_for_roles")
    var visibleForRoles: List<String> = emptyList(),
    @field:Field("restricted_visible_for_roles")
    var restrictedVisibleForRoles: List<String> = emptyList(),
    @field:Field("tenant_id")
    var tenantId: String = "",
    @field:Field("score")
    var score: Double = 0.0,
) : Serializable {

    /**
     * The extension lives in the companion, so callers outside this class must import it as
     * SolrSearchResult.Companion.toSolrVisibilitySearchResult.
     */
    companion object {
        /**
         * Converts a [SolrSearchResult] into a [SolrVisibilitySearchResult];
         * blank parent and tenant ids become null.
         */
        fun SolrSearchResult.toSolrVisibilitySearchResult(): SolrVisibilitySearchResult {
            // The KDoc above says blank parent and tenant ids become null, but the id itself is
            // always parsed; a blank or malformed id goes straight to
            // SearchableId.fromCanonicalId.
            return SolrVisibilitySearchResult(
                id = SearchableId.fromCanonicalId(id),
                type = SearchType.entries.find { it.name == type },
                visibleByParentId = if (visibleByParentId.isNotBlank()) {
                    SearchableId.fromCanonicalId(visibleByParentId)
                } else {
                    null
                },
                visibleForRoles = visibleForRoles.toSet(),
                restrictedVisibleForRoles = restrictedVisibleForRoles.toSet(),
                useRestrictedVisibility = useRestrictedVisibility,
                tenantId = if (tenantId.isNotBlank()) {
                    TenantId.fromCanonicalId(tenantId)
                } else {
                    null
                },
            )
        }
    }
}
