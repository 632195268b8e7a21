package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * documentId is a plain String here, not a typed id; chunkIndex together with documentId tells
 * chunks of one document apart.
 */
data class RagSearchChunk @JsonCreator constructor(
  @JsonProperty("documentId") val documentId: String,
  @JsonProperty("chunkIndex") val chunkIndex: Int,
  @JsonProperty("title") val title: String,
  @JsonProperty("content") val content: String,
  @JsonProperty("score") val score: Double,
  @JsonProperty("contentScope") val contentScope: Companion.ContentScope
) {
  /**
   * The enum sits inside the companion, so its JSON and code name is
   * RagSearchChunk.Companion.ContentScope.
   */
  companion object {
    /**
     * Indicates whether the content of this result is a single chunk or the complete document.
     *
     * [CHUNK] means that [RagSearchChunk.content] contains only this matched chunk.
     *
     * [FULL_DOCUMENT] means that [RagSearchChunk.content] contains the full document text.
     */
    enum class ContentScope {
      CHUNK,
      FULL_DOCUMENT
    }
  }
}
