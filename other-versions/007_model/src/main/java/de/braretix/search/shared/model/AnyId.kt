/*
 * Gives sealed AnyId subtypes a "type,value" string form, plus equality and hashing over value and
 * type.
 */
package de.braretix.search.shared.model

import java.util.Objects

sealed class AnyId : Id {
    override fun toCanonicalId() = "$type,$value"

    override fun toString() = toCanonicalId()

    /**
     * The same value under a different type stays unequal.
     */
    override fun equals(other: Any?) = (this === other) || ((other is AnyId) && (value == other.value) && (type == other.type))

    override fun hashCode() = Objects.hash(value, type)

}
