/*
 * Abstract unchecked exception base holding a message, optional cause and optional error code.
 */
package de.braretix.search.exception

/**
 * Both cause and errorCode default to null, so subclasses may pass only a message.
 */
abstract class ApiMessageException(
    msg: String?,
    cause: Throwable? = null,
    val errorCode: String? = null
) : RuntimeException(msg, cause)
