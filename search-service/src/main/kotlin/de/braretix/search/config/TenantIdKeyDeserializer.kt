/*
 * Parses JSON object key strings into map keys with the supplied function, returning its result as
 * is.
 */
package de.braretix.search.config

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

private class TenantIdKeyDeserializer(private val parse: (String) -> Any?) : KeyDeserializer() {
  override fun deserializeKey(key: String, ctxt: DeserializationContext): Any? = parse(key)
}
