package de.braretix.search.business

/**
 * Read-only runtime configuration that is provided dynamically by the backend.
 */
data class Config (
    /**
     * Whether the news archive feature is enabled in the backend
     */
    val isArchiveEnabled: Boolean,
)
