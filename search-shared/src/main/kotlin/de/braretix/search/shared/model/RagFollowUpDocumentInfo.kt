/*
 * Holds a follow-up document's id, name and score, built from JSON by the annotated constructor.
 */
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class RagFollowUpDocumentInfo @JsonCreator constructor(
  @JsonProperty("documentId") val documentId: SearchableId,
  @JsonProperty("name") val name: String,
  @JsonProperty("score") val score: Double
)
