/*
 * Writes each TenantId as a JSON string produced by the toText function; unlike the other
 * serializers here it is internal, so it is reachable module-wide.
 */
package de.braretix.search.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.search.shared.model.TenantId

internal class TenantIdJsonSerializer(private val toText: (TenantId) -> String) :
  JsonSerializer<TenantId>() {
  override fun serialize(value: TenantId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toText(value))
  }
}
