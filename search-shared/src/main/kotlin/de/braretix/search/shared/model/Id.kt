/*
 * Serializable sealed id with a canonical "<type>,<value>" string form, plus parsing that rebuilds
 * a typed id and checks its type prefix.
 */
package de.braretix.search.shared.model

import java.io.Serializable

sealed interface Id : Serializable {
  val value: Any
  val type: String

  fun toCanonicalId(): String

  companion object {
    fun String.hasIdType(type: String): Boolean =
        startsWith("$type,")

    fun <ID : Id> fromCanonicalId(canonicalId: String, creator: (String) -> ID): ID {
      val id = canonicalId.parseValue()?.let(creator)
      // Fails when the string does not have exactly one comma, or when the created id's type
      // differs from the prefix, e.g. "user,42" given to a creator whose type is "order".
      require(id != null && canonicalId.hasIdType(id.type)) { "Invalid canonical Id: $canonicalId" }
      return id
    }

    // A canonical id has the form "<type>,<value>"; anything else yields null.
    private fun String.parseValue(): String? {
      val parts = split(",")
      return if (parts.size == 2) parts[1] else null
    }
  }
}
