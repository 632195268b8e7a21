/*
 * Builds, in its initializer, the one ObjectMapper that shared search code uses for JSON, adding
 * string codecs for three id types through a SimpleModule. Serializers write canonicalId, while
 * deserializers and key deserializers pass the text to each type's fromCanonicalId. Values
 * therefore round-trip only as far as those functions accept what canonicalId produces. The Java
 * time module is added only when its class can be loaded, and the Kotlin module lets Jackson read
 * Kotlin classes through their constructors.
 */
package de.braretix.search.shared.kafka

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import de.braretix.search.shared.util.toKeyDeserializer

/**
 * Shared Jackson mapper for Kafka and internal API serialization.
 * Encodes SearchableId, ProfileId and TenantId by their canonical ids, also as map keys.
 * FAIL_ON_UNKNOWN_PROPERTIES is false, so extra fields in incoming JSON are ignored.
 */
object SharedSearchObjectMapper : ObjectMapper() {
    /**
     * Runs once, on first access to the object; an exception thrown here surfaces as
     * ExceptionInInitializerError, and later accesses then fail as well.
     */
    init {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        val module = SimpleModule()
        module.addSerializer(
            SearchableId::class.java,
            object : JsonSerializer<SearchableId>() {
                override fun serialize(
                    value: SearchableId,
                    gen: JsonGenerator,
                    serializers: SerializerProvider,
                ) {
                    gen.writeString(value.canonicalId)
                }
            },
        )
        module.addDeserializer(
            SearchableId::class.java,
            object : JsonDeserializer<SearchableId>() {
                // Uses the current token's text, so a JSON number reaches fromCanonicalId as its
                // digits; rejecting malformed ids is left to fromCanonicalId.
                override fun deserialize(
                    p: JsonParser,
                    ctxt: DeserializationContext,
                ): SearchableId = SearchableId.fromCanonicalId(p.text)
            },
        )
        // Lets maps keyed by SearchableId be read, with each JSON field name parsed by the same
        // fromCanonicalId.
        module.addKeyDeserializer(
            SearchableId::class.java,
            (SearchableId::fromCanonicalId).toKeyDeserializer(),
        )
        // ProfileId here, and TenantId below, use the same canonicalId string form as
        // SearchableId.
        module.addSerializer(
            ProfileId::class.java,
            object : JsonSerializer<ProfileId>() {
                override fun serialize(
                    value: ProfileId,
                    gen: JsonGenerator,
                    serializers: SerializerProvider,
                ) {
                    gen.writeString(value.canonicalId)
                }
            },
        )
        module.addDeserializer(
            ProfileId::class.java,
            object : JsonDeserializer<ProfileId>() {
                override fun deserialize(
                    p: JsonParser,
                    ctxt: DeserializationContext,
                ): ProfileId = ProfileId.fromCanonicalId(p.text)
            },
        )
        module.addKeyDeserializer(
            ProfileId::class.java,
            (ProfileId::fromCanonicalId).toKeyDeserializer(),
        )
        module.addSerializer(
            TenantId::class.java,
            object : JsonSerializer<TenantId>() {
                override fun serialize(
                    value: TenantId,
                    gen: JsonGenerator,
                    serializers: SerializerProvider,
                ) {
                    gen.writeString(value.canonicalId)
                }
            },
        )
        module.addDeserializer(
            TenantId::class.java,
            object : JsonDeserializer<TenantId>() {
                override fun deserialize(
                    p: JsonParser,
                    ctxt: DeserializationContext,
                ): TenantId = TenantId.fromCanonicalId(p.text)
            },
        )
        module.addKeyDeserializer(
            TenantId::class.java,
            (TenantId::fromCanonicalId).toKeyDeserializer(),
        )
        // The custom module is registered last because Jackson consults serializers from later
        // modules before earlier ones, so these id codecs take precedence.
        registerJavaTimeModuleIfPresent()
        registerKotlinModule()
        registerModule(module)
    }
}

/**
 * Loads JavaTimeModule by name so the jsr310 artifact stays optional; when it is absent, java.time
 * values get no dedicated support, but the mapper still builds.
 */
internal fun ObjectMapper.registerJavaTimeModuleIfPresent() {
    // Only ClassNotFoundException is caught, so a failing constructor or cast propagates out of
    // the object initializer.
    val cls = try { Class.forName("com.fasterxml.jackson.datatype.jsr310.JavaTimeModule") } catch (e: ClassNotFoundException) { return }
    registerModule(cls.getDeclaredConstructor().newInstance() as Module)
}
