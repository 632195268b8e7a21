package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator

class ProfileId(override val value: Long) : LongId() {
  override val type = "PROFILE"

  companion object {
    /**
     * Creates a ProfileId from its canonical representation.
     *
     * @param canonicalId The String representation of the type + value combination, using this format: {type},{value}.
     */
    @JvmStatic
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    fun fromCanonicalId(canonicalId: String): ProfileId {
      // Jackson calls this with the whole JSON string, so a ProfileId reads back the
      // "{type},{value}" text that toCanonicalId writes, e.g. "PROFILE,42".
      return fromCanonicalId(canonicalId, ::ProfileId)
    }
  }
}
