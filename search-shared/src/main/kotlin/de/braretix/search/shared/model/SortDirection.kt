/*
 * Lists the two sort orders, ascending and descending.
 */
package de.braretix.search.shared.model

enum class SortDirection {
    ASC,
    DESC
}
