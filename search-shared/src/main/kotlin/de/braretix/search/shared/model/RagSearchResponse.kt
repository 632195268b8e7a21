/*
 * Carries a search result as three lists that Jackson fills through the annotated constructor,
 * each from its named JSON property.
 */
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class RagSearchResponse @JsonCreator constructor(
    @param:JsonProperty("chunks") val chunks: List<RagSearchChunk>,
    @param:JsonProperty("profiles") val profiles: List<RagProfileResult>,
    @param:JsonProperty("followUpDocumentInfo") val followUpDocumentInfo: List<RagFollowUpDocumentInfo>,
) {
    companion object {
        /**
         * Shared instance whose three lists are all empty.
         */
        val EMPTY = RagSearchResponse(emptyList(), emptyList(), emptyList())
    }
}
