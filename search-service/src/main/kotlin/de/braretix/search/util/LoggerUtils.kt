package de.braretix.search.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

// Companion objects log under their enclosing class
inline fun <reified T : Any> T.logger(): Logger {
    // Reified T is the static receiver type, so subclasses calling this inherit the declared
    // type's logger.
    val javaClass = if (T::class.isCompanion) T::class.java.enclosingClass else T::class.java
    return LoggerFactory.getLogger(javaClass)
}
