/*
 * Describes one index operation for a single search type, read from JSON with unknown fields
 * ignored.
 */
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * id may be null, and tenantId becomes null when the field is absent. Both are read from strings
 * through their delegating creators.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SolrIndexInstruction @JsonCreator constructor(
    @JsonProperty("id")
    val id: SearchableId?,

    @JsonProperty("type")
    val type: SearchType,

    @JsonProperty("indexType")
    val indexType: SolrIndexType,

    @JsonProperty("tenantId")
    val tenantId: TenantId? = null
)
