/*
 * Adapts a String-to-T function into a Jackson KeyDeserializer so that JSON map keys are parsed
 * with that function.
 */
package de.braretix.search.shared.util

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

/**
 * Converts (any) function to a Jackson [KeyDeserializer].
 */
fun <T : Any> ((String) -> T).toKeyDeserializer(): KeyDeserializer =
    object : KeyDeserializer() {
        // Each key string goes straight to the receiver function. Any exception that function
        // throws propagates to Jackson.
        override fun deserializeKey(key: String, ctxt: DeserializationContext) = this@toKeyDeserializer(key)
    }
