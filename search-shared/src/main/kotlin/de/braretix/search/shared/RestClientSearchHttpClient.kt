/*
 * Sends requests to the search service through Spring's RestClient, with JSON handled by the
 * shared search mapper. The constructor removes any existing Jackson converter and puts one backed
 * by SharedSearchObjectMapper first. That way request bodies and typed responses use the same
 * mapper settings as the Kafka side. A missing text body becomes an empty string, and a missing
 * JSON body throws IllegalStateException.
 */
package de.braretix.search.shared

import com.fasterxml.jackson.core.type.TypeReference

import de.braretix.search.shared.kafka.SharedSearchObjectMapper

import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.MediaType
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.web.client.RestClient

class RestClientSearchHttpClient(baseUrl: String, builder: RestClient.Builder) :
    SearchHttpClient {
    private val client: RestClient =
        builder
            .baseUrl(baseUrl)
            .messageConverters { converters ->
                converters.removeIf { it is MappingJackson2HttpMessageConverter }
                // Index 0 makes this converter win over the remaining converters for JSON content.
                converters.add(
                    0,
                    MappingJackson2HttpMessageConverter(SharedSearchObjectMapper)
                        .apply {
                            // This restricts the converter to application/json.
                            supportedMediaTypes = listOf(MediaType.APPLICATION_JSON)
                        },
                )
            }
            .build()

    /**
     * A null body, for example an empty response, is returned as an empty string.
     */
    override fun getText(path: String): String =
        client.get()
            .uri(path)
            .accept(MediaType.TEXT_PLAIN)
            .retrieve()
            .body(String::class.java)
            .orEmpty()

    override fun <T : Any> postJson(path: String, body: Any, responseType: Class<T>): T =
        client.post()
            .uri(path)
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.APPLICATION_JSON)
            .body(body)
            .retrieve()
            .body(responseType)
            ?: throw IllegalStateException("No response body for POST $path")

    /**
     * The body is read by the shared mapper as the TypeReference's full generic type; an absent
     * body throws IllegalStateException.
     */
    override fun <T : Any> postJsonWithTypeRef(path: String, body: Any, responseType: TypeReference<T>): T =
        client.post()
            .uri(path)
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.APPLICATION_JSON)
            .body(body)
            .retrieve()
            .body(ParameterizedTypeReference.forType<T>(responseType.type))
            ?: throw IllegalStateException("No response body for POST $path")

    /**
     * The response body is read as text and thrown away. Reading it is what makes retrieve() apply
     * its status handling, so error statuses still raise exceptions.
     */
    override fun postJsonNoResponse(path: String, body: Any) {
        client.post()
            .uri(path)
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.TEXT_PLAIN)
            .body(body)
            .retrieve()
            .body(String::class.java)
    }
}
