package de.braretix.search.shared

/**
 * Provided by the host service: whether the next search is switched on.
 */
interface SearchConfigProvider {
    /**
     * Read again for every queued instruction, so a change applies to the next send.
     */
    val nextSearchEnabled: Boolean
}
