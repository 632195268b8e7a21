/*
 * Sealed base for identifiers whose value is a UUID.
 */
package de.braretix.search.shared.model

import java.util.UUID

sealed class UuidId : AnyId() {
    abstract override val value: UUID

    companion object {
        /**
         * The lambda turns the string it receives into a UUID, throwing IllegalArgumentException
         * if malformed, then wraps it with creator.
         */
        fun <ID : UuidId> fromCanonicalId(canonicalId: String, creator: (UUID) -> ID): ID =
            Id.fromCanonicalId(canonicalId) { creator(UUID.fromString(it)) }
    }
}
