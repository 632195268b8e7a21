/*
 * Sealed id base whose text form, equality and hash all derive from its type and value pair.
 */
package de.braretix.search.shared.model

import java.util.Objects

sealed class AnyId private constructor() : Id {

    override fun toCanonicalId(): String {
        return "$type,$value"
    }

    override fun toString(): String {
        return toCanonicalId()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any two AnyId instances match on equal value and type, even across different subclasses.
        return when (other) {
            is AnyId -> this.value == other.value && this.type == other.type
            else -> false
        }
    }

    override fun hashCode(): Int {
        return Objects.hash(value, type)
    }
}
