/*
 * Converts JSON object keys, which arrive as strings, into map keys through the supplied parse
 * function.
 */
package de.braretix.search.config

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

private class ProfileIdKeyDeserializer(private val parse: (String) -> Any?) : KeyDeserializer() {
  override fun deserializeKey(key: String, ctxt: DeserializationContext): Any? = parse(key)
}
