/*
 * Hands the text form of each SearchableId to the toText function passed in, so one serializer
 * works with whatever formatting the caller supplies.
 */
package de.braretix.search.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.search.shared.model.SearchableId

/** Writes a [SearchableId] as a JSON string. */
private class SearchableIdJsonSerializer(private val toText: (SearchableId) -> String) :
  JsonSerializer<SearchableId>() {
  override fun serialize(value: SearchableId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toText(value))
  }
}
