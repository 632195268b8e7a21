/*
 * Holds one profile hit: its id, name, score and two string-keyed maps of value lists, built from
 * JSON by Jackson.
 */
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class RagProfileResult @JsonCreator constructor(
  @JsonProperty("profileId") val profileId: ProfileId,
  @JsonProperty("name") val name: String,
  @JsonProperty("additionalFields") val additionalFields: Map<String, List<String>>,
  @JsonProperty("searchableFields") val searchableFields: Map<String, List<String>>,
  @JsonProperty("score") val score: Double
)
