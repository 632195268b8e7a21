package de.braretix.search.shared.model

/**
 * The apps whose items are indexed.
 */
enum class JustApp {
    /**
     * The lowercased name is part of the index consumer group id, so renaming a constant changes
     * that group.
     */
    NEWS,
    PEOPLE,
    CHAT,
    DRIVE,
    WIKI
}
