/*
 * Builds map keys from JSON object key strings by calling the supplied parse function and
 * returning its result unchanged.
 */
package de.braretix.search.config

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

private class SearchableIdKeyDeserializer(private val parse: (String) -> Any?) : KeyDeserializer() {
  override fun deserializeKey(key: String, ctxt: DeserializationContext): Any? = parse(key)
}
