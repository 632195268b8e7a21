/*
 * Builds the Solr-facing DTO from a shared SearchResult through the companion's toDto extension,
 * which canonicalizes the id and narrows the free-form additional fields to GlobalAdditionalFields
 * keys with joined string values.
 */
package de.braretix.search.business.model

import de.braretix.search.shared.model.GlobalAdditionalFields
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchResult
import de.braretix.search.shared.model.SearchType
import java.util.Date

data class SolrSearchResultDto(
    val id: String,
    val type: SearchType,
    val modifyDate: Date,
    val name: String,
    val parent: SearchResultParentDto?,
    val justApp: JustApp,
    val highlightedFields: Map<String, List<String>>,
    val additionalFields: Map<GlobalAdditionalFields, String>
) {
    /**
     * The getter copies the map's keys into a new array on every access, in the map's iteration
     * order.
     */
    val additionalFieldsKeys: Array<GlobalAdditionalFields>
        get() = additionalFields.keys.toTypedArray()
    companion object {
        // As a companion member extension, this is reachable only where the companion is in scope
        // or imported.
        fun SearchResult.toDto(parent: SearchResultParentDto?) = SolrSearchResultDto(
            id = id.toCanonicalId(),
            type = type,
            name = name,
            justApp = this.app,
            highlightedFields = this.highlightedFields,
            modifyDate = this.modifyDate,
            parent = parent,
            // keys without a matching GlobalAdditionalFields entry are dropped, values are joined with ","
            additionalFields = this.additionalFields.mapNotNull {
                // Matching is an exact, case-sensitive comparison against the enum constant names,
                // and a value list such as ["a","b"] becomes "a,b".
                GlobalAdditionalFields.entries.find { entry -> it.key == entry.name }?.let { field ->
                    field to it.value
                }
            }.toMap()
                .mapNotNull { (key, value) ->
                    key to value.joinToString(",")
                }.toMap()
        )
    }
}
