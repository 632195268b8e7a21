package de.braretix.search.persistence.model

import java.util.UUID

/**
 * Projection of a `content_chunk` row still waiting for an embedding.
 */
data class PendingChunkRow(
    val id: UUID,
    val content: String,
    val contentMd5: String,
)
