package de.braretix.search.shared.model

sealed class LongId : AnyId() {
  abstract override val value: Long

  companion object {
    /**
     * Creates an Id from its canonical representation.
     *
     * @param canonicalId The String representation of the type + value combination, using this format: {type},{value}.
     * @param creator Builds the Id from the parsed Long value.
     */
    fun <ID : LongId> fromCanonicalId(canonicalId: String, creator: (Long) -> ID): ID {
      // The type part is handled by Id.fromCanonicalId; only the value text is parsed here, so a
      // non-numeric value makes toLong throw NumberFormatException.
      return Id.fromCanonicalId(canonicalId) { creator(it.toLong()) }
    }
  }
}
