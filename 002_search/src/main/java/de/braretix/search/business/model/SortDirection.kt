package de.braretix.search.business.model

/**
 * Only two directions exist, ascending and descending.
 */
enum class SortDirection {
    ASC,
    DESC
}
