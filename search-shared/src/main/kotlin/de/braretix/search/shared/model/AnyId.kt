package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonValue
import java.util.Objects

sealed class AnyId : Id {
  /**
   * Returns a unique ID that is based on the entity-type and identifier.
   */
  @JsonValue
  override fun toCanonicalId() = "$type,$value"

  val canonicalId: String
    get() = toCanonicalId()

  override fun toString() = toCanonicalId()

  /**
   * Two ids are equal only when both value and type match, so ids of different entity types with
   * the same value stay distinct.
   */
  override fun equals(other: Any?) =
    when {
      this === other -> true
      other !is AnyId -> false
      else -> value == other.value && type == other.type
    }

  override fun hashCode() = Objects.hash(value, type)
}
