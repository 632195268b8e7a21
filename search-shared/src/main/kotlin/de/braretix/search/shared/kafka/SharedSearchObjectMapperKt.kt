package de.braretix.search.shared.kafka

import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Registers java.time support only when the jsr310 module is on the classpath, so this code has no
 * hard dependency on it.
 */
internal fun ObjectMapper.registerJavaTimeModuleIfPresent() {
    // A missing class returns silently; the mapper then has no java.time support.
    val cls = try { Class.forName("com.fasterxml.jackson.datatype.jsr310.JavaTimeModule") } catch (e: ClassNotFoundException) { return }
    registerModule(cls.getDeclaredConstructor().newInstance() as Module)
}
