/*
 * Describes the HTTP operations the search connector needs: a text GET and JSON POSTs returning
 * typed, generic or no results.
 */
package de.braretix.search.shared

import com.fasterxml.jackson.core.type.TypeReference

interface SearchHttpClient {
    fun getText(path: String): String
    fun <T : Any> postJson(path: String, body: Any, responseType: Class<T>): T
    fun <T : Any> postJsonWithTypeRef(path: String, body: Any, responseType: TypeReference<T>): T
    fun postJsonNoResponse(path: String, body: Any)
}
