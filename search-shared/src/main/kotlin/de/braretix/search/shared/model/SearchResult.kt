package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * Search result.
 */
data class SearchResult @JsonCreator constructor(
    // ID of search result
    @param:JsonProperty("id") val id: SearchableId,
    // Originating JUST App of this search result
    @param:JsonProperty("app") val app: JustApp,
    // Type of search result
    @param:JsonProperty("type") val type: SearchType,
    // Name (or generated description) of the search result
    @param:JsonProperty("name") val name: String,
    // Parent ID
    @param:JsonProperty("parentId") val parentId: SearchableId?,
    // Content of the search result
    @param:JsonProperty("content") val content: String,
    // Date of last modification
    @param:JsonProperty("modifyDate") val modifyDate: Date,
    // Additional fields that were returned for this result (as map of field names to list of values)
    @param:JsonProperty("additionalFields") val additionalFields: Map<String, List<String>>,
    // Matched fields of this search result (as map of field names to list of values)
    @param:JsonProperty("searchableFields") val searchableFields: Map<String, List<String>>,
    // Highlighted fields of this search result (as map of field names to list of values)
    @param:JsonProperty("highlightedFields") val highlightedFields: Map<String, List<String>>,
    // Score that this result has
    @param:JsonProperty("score") val score: Double
)
