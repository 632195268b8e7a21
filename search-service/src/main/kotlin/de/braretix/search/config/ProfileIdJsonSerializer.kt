/*
 * Writes a ProfileId as a JSON string whose content comes from the toText function given at
 * construction, so the format lives there.
 */
package de.braretix.search.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.search.shared.model.ProfileId

private class ProfileIdJsonSerializer(private val toText: (ProfileId) -> String) :
  JsonSerializer<ProfileId>() {
  override fun serialize(value: ProfileId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toText(value))
  }
}
