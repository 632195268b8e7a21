package de.braretix.search.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.search.shared.model.SearchableId

/** Reads a [SearchableId] from the text of the current JSON token. */
private class SearchableIdJsonDeserializer(private val parse: (String) -> SearchableId) :
  JsonDeserializer<SearchableId>() {
  /**
   * Uses the current token's text, so the parse function receives the raw string form and decides
   * what input it accepts.
   */
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SearchableId = parse(p.text)
}
