package de.braretix.search.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.KeyDeserializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

/**
 * Small API based on Jackson's Kotlin Library. However, it provides better DSL support.
 */
inline fun buildKotlinModule(init: KotlinModule.Builder.() -> Unit = {}): KotlinModule =
  KotlinModule
    .Builder()
    .apply(init)
    .build()

/**
 * Configures the ObjectMapper to write [T] as String using the provided serializer.
 */
inline fun <reified T : Any> SimpleModule.addSerializer(crossinline serializer: (T) -> String) =
  addSerializer(
    T::class.java,
    object : JsonSerializer<T>() {
      // Every value is written as a JSON string, so numbers or booleans produced by the function
      // arrive quoted.
      override fun serialize(value: T, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(serializer(value))
    },
  )

/**
 * Configures the ObjectMapper to read [T] from String using the provided deserializer.
 * In addition, the deserializer is also used to read maps with keys of type [T].
 */
inline fun <reified T : Any> SimpleModule.addDeserializer(noinline deserializer: (String) -> T) =
  addDeserializer(
      T::class.java,
      object : JsonDeserializer<T>() {
        // Reads the current token's text, so the value is expected as a JSON string. A null or
        // empty result from the function is returned to Jackson unchanged.
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext) =
          deserializer(p.text)
      },
    )
    .addKeyDeserializer(T::class.java, deserializer.toKeyDeserializer())

/**
 * Configures the ObjectMapper to write [T] using the provided serializer.
 */
inline fun <reified T : Any> SimpleModule.addJsonSerializer(serializer: JsonSerializer<T>) =
  addSerializer(
    T::class.java,
    serializer,
  )

/**
 * Configures the ObjectMapper to read [T] using the provided deserializer.
 */
inline fun <reified T : Any> SimpleModule.addJsonDeserializer(deserializer: JsonDeserializer<T>) =
  addDeserializer(
    T::class.java,
    deserializer,
  )

/**
 * Configures the ObjectMapper to read [T] as map key using the provided deserializer.
 */
inline fun <reified T : Any> SimpleModule.addKeyDeserializer(keyDeserializer: KeyDeserializer) =
  addKeyDeserializer(T::class.java, keyDeserializer)

/**
 * Converts (any) function to a Jackson [JsonSerializer].
 */
inline fun <reified T : Any> ((T) -> String).toJsonSerializer() =
  object : JsonSerializer<T>() {
    // Calls the receiver function itself; T is reified so the serializer keeps its concrete type
    // at the call site.
    override fun serialize(value: T, gen: JsonGenerator, serializers: SerializerProvider) =
      gen.writeString(this@toJsonSerializer(value))
  }

/**
 * Converts (any) function to a Jackson [JsonDeserializer].
 */
inline fun <reified T : Any> ((String) -> T).toJsonDeserializer() =
  object : JsonDeserializer<T>() {
    // Exceptions thrown by the function propagate out of Jackson's read call unchanged, failing
    // the whole read.
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext) =
      this@toJsonDeserializer(p.text)
  }

/**
 * Converts (any) function to a Jackson [KeyDeserializer].
 */
inline fun <T : Any> ((String) -> T).toKeyDeserializer(): KeyDeserializer =
  object : KeyDeserializer() {
    // Gets the raw map key string; unlike the value deserializers, no parser is involved, so the
    // same function serves both values and keys.
    override fun deserializeKey(key: String, ctxt: DeserializationContext) =
      this@toKeyDeserializer(key)
  }
