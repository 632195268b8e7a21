/*
 * Reads a TenantId from the text of the current JSON token by passing that text to the parse
 * function given at construction.
 */
package de.braretix.search.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.search.shared.model.TenantId

private class TenantIdJsonDeserializer(private val parse: (String) -> TenantId) :
  JsonDeserializer<TenantId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId = parse(p.text)
}
