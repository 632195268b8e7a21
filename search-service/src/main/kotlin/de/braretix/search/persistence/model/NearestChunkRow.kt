package de.braretix.search.persistence.model

import de.braretix.search.shared.model.SearchType
import java.util.UUID

/**
 * Row of a nearest-chunk lookup.
 *
 * [type] holds the search type as a plain string; [searchType] resolves it to
 * [SearchType], returning null for unknown values.
 */
data class NearestChunkRow(
    val id: UUID,
    val documentId: String,
    val chunkIndex: Int,
    val content: String,
    val type: String,
    val distance: Double,
) {
    /**
     * Any type string that valueOf rejects yields null instead of throwing, so a single unknown
     * row cannot fail a whole lookup. Callers must handle null.
     */
    fun searchType(): SearchType? = runCatching { SearchType.valueOf(type) }.getOrNull()
}
