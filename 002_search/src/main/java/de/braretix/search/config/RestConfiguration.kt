package de.braretix.search.config

import de.braretix.search.shared.model.TenantId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

/**
 * Writes a TenantId as a plain JSON string in its canonical form rather than as an object of its
 * fields.
 */
class TenantIdSerializer : ValueSerializer<TenantId>() {
    override fun serialize(
        value: TenantId,
        gen: JsonGenerator,
        serializers: SerializationContext,
    ) {
        gen.writeString(value.toCanonicalId())
    }
}
