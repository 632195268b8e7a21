/*
 * The three archive states: ALL, NOT_ARCHIVED and ARCHIVED.
 */
package de.braretix.search.shared.model

enum class ArchiveStatus {
    ALL,
    NOT_ARCHIVED,
    ARCHIVED
}
