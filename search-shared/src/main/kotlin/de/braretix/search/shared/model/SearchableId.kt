/*
 * Identifier holding free-form string value and type, built from a canonical "type,value" string
 * when Jackson reads a single JSON string.
 */
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator

class SearchableId(
    override val value: String,
    override val type: String,
) : AnyId() {
    companion object {
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun fromCanonicalId(canonicalId: String): SearchableId {
            val parts = canonicalId.split(",")
            // Exactly one comma is required: "PROFILE,abc" gives type PROFILE and value abc, while
            // a value containing a comma is rejected.
            require(parts.size == 2) { "Invalid canonical Id: $canonicalId" }
            return SearchableId(parts[1], parts[0])
        }
    }
}
