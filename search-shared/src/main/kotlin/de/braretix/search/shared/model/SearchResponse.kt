/*
 * Pairs a total count with a result list; the constructor parameters and the fields carry the same
 * JSON names, so reading and writing use identical keys.
 */
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class SearchResponse @JsonCreator constructor(
    // Total count of search results
    @param:JsonProperty("totalCount") @field:JsonProperty("totalCount") val totalCount: Long,
    // Search results
    @param:JsonProperty("results") @field:JsonProperty("results") val results: List<SearchResult>
)
