package de.braretix.search.shared.model

/**
 * What a queued index instruction asks for: reindex a whole type, or load a full document, its
 * metadata or its content.
 */
enum class SolrIndexType {
    /**
     * As the listener test shows, a REINDEX instruction becomes one queued FULL instruction per id
     * the loader lists.
     */
    REINDEX,
    FULL,
    METADATA,
    CONTENT
}
