/*
 * Sets up the web layer of the search service. It builds a Jackson mapper that writes and reads
 * the id types as canonical id strings, both as values and as map keys. It also applies the "just"
 * SSL bundle to REST clients, and adds a binder so ProfileId path variables and request params are
 * parsed from the same canonical form. The private extension helpers in the companion build the
 * serializers, deserializers and property editor from plain conversion lambdas.
 */
package de.braretix.search.config

import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import java.beans.PropertyEditorSupport
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.restclient.RestClientCustomizer
import org.springframework.boot.restclient.autoconfigure.RestClientSsl
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.InitBinder
import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.KeyDeserializer
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.module.SimpleModule
import tools.jackson.module.kotlin.KotlinModule

@Configuration
@ControllerAdvice
class RestConfiguration {

    /**
     * Entity ids serialize to their canonical id string and deserialize from it, both as JSON values and as
     * JSON object keys.
     */
    @Bean
    fun objectMapper(): ObjectMapper {
        // For each id type, the serializer's type comes from its explicit type argument, while the
        // deserializer's type is inferred from the lambda's return type.
        val simpleModule =
            SimpleModule()
                .addStringSerializer<SearchableId> { value -> value.toCanonicalId() }
                .addStringDeserializer { text -> SearchableId.fromCanonicalId(text) }
                .addStringSerializer<ProfileId> { value -> value.toCanonicalId() }
                .addStringDeserializer { text -> ProfileId.fromCanonicalId(text) }
                .addStringSerializer<TenantId> { value -> value.toCanonicalId() }
                .addStringDeserializer { text -> TenantId.fromCanonicalId(text) }

        // The id module is added before the Kotlin module.
        return JsonMapper.builder()
            .addModule(simpleModule)
            .addModule(KotlinModule.Builder().build())
            .build()
    }

    /**
     * With matchIfMissing the customizer is active unless just.ssl.enabled is set to something
     * other than "true". It then applies the bundle "just" to each RestClient builder it
     * customizes.
     */
    @Bean
    @ConditionalOnProperty(name = ["just.ssl.enabled"], havingValue = "true", matchIfMissing = true)
    fun restClientCustomizer(ssl: RestClientSsl): RestClientCustomizer =
        RestClientCustomizer { builder -> builder.apply(ssl.fromBundle("just")) }

    /**
     * Path-variable and request-param binding (`@PathVariable id: ProfileId`) go through Spring MVC's
     * data binding, not through the Jackson [ObjectMapper], so the `addStringDeserializer` above does
     * not cover them. Register a canonical-id editor so that such ids parse correctly.
     */
    @InitBinder
    fun initBinder(binder: WebDataBinder) {
        // Only ProfileId gets an editor here. SearchableId and TenantId path values are not
        // covered by this binder.
        binder.registerEditor(ProfileId::fromCanonicalId) { p -> p.toCanonicalId() }
    }

    companion object {
        /**
         * reified T supplies the Class at runtime, and crossinline is needed because the lambda is
         * called from inside an anonymous object.
         */
        private inline fun <reified T : Any> SimpleModule.addStringSerializer(
            crossinline serializer: (T) -> String,
        ): SimpleModule =
            addSerializer(
                T::class.java,
                object : ValueSerializer<T>() {
                    override fun serialize(value: T, gen: JsonGenerator, serializers: SerializationContext) {
                        // Writes the id as a JSON string, e.g. a TenantId becomes its canonical id
                        // text.
                        gen.writeString(serializer(value))
                    }
                },
            )

        /**
         * Registers both a value deserializer and a key deserializer, so ids used as JSON object keys
         * (e.g. `Map<ProfileId, T>`) are parsed from their canonical form as well.
         */
        private inline fun <reified T : Any> SimpleModule.addStringDeserializer(
            crossinline deserializer: (String) -> T,
        ): SimpleModule =
            addDeserializer(
                T::class.java,
                object : ValueDeserializer<T>() {
                    // Reads the current token's text. An exception thrown by the conversion lambda
                    // propagates out of deserialization.
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T =
                        deserializer(p.string)
                },
            ).addKeyDeserializer(
                T::class.java,
                object : KeyDeserializer() {
                    // Used for JSON object keys, so a `Map<ProfileId, T>` key is parsed the same
                    // way as a value.
                    override fun deserializeKey(key: String, ctxt: DeserializationContext): T = deserializer(key)
                },
            )

        /**
         * noinline is needed because both lambdas are stored in the editor object. apply returns
         * the binder for chaining.
         */
        private inline fun <reified T : Any> WebDataBinder.registerEditor(noinline fromText: (String) -> T, noinline toText: (T) -> String): WebDataBinder =
            apply {
                registerCustomEditor(T::class.java, object : PropertyEditorSupport() {
                    override fun setAsText(text: String?) {
                        // A null text sets the bound value to null without calling the conversion.
                        value = text?.let { fromText(it) }
                    }

                    override fun getAsText(): String = toText(value as T)
                })
            }
    }

}

/**
 * Standalone serializer that writes a TenantId as its canonical id string, the same output the
 * module's TenantId serializer gives.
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
