/*
 * Performs blocking HTTP calls against one base URL through a WebClient whose JSON codecs use
 * SharedSearchObjectMapper, so ids keep that mapper's string form on the wire. Each method builds
 * a request relative to the base URL and calls retrieve(), which turns non-2xx statuses into
 * WebClientResponseException. It then blocks for the body, and block() throws if called on a
 * Reactor non-blocking thread.
 */
package de.braretix.search.shared

import com.fasterxml.jackson.core.type.TypeReference
import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import org.springframework.http.MediaType
import org.springframework.http.codec.json.Jackson2JsonDecoder
import org.springframework.http.codec.json.Jackson2JsonEncoder
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.bodyToMono

class WebClientSearchHttpClient(
    baseUrl: String,
    builder: WebClient.Builder,
    requestMaxInMemorySize: Int,
) : SearchHttpClient {
    /**
     * The given builder is configured in place, so a builder shared with other clients would also
     * carry this base URL and these codecs.
     */
    private val client: WebClient =
        builder
            .baseUrl(baseUrl)
            .codecs { config ->
                config.defaultCodecs().jackson2JsonEncoder(
                    Jackson2JsonEncoder(SharedSearchObjectMapper, MediaType.APPLICATION_JSON),
                )
                config.defaultCodecs().jackson2JsonDecoder(
                    Jackson2JsonDecoder(SharedSearchObjectMapper, MediaType.APPLICATION_JSON),
                )
                // Caps the bytes a decoder buffers for one response body, including the String
                // reads below; larger bodies fail with DataBufferLimitException.
                config.defaultCodecs().maxInMemorySize(requestMaxInMemorySize)
            }.defaultHeader("Accept", MediaType.APPLICATION_JSON_VALUE)
            .build()

    /**
     * An empty body yields "" rather than null, and the per-request Accept value replaces the
     * default JSON Accept header.
     */
    override fun getText(path: String): String =
        client
            .get()
            .uri(path)
            .accept(MediaType.TEXT_PLAIN)
            .retrieve()
            .bodyToMono<String>()
            .block() ?: ""

    override fun <T : Any> postJson(
        path: String,
        body: Any,
        responseType: Class<T>,
    ): T =
        client
            .post()
            .uri(path)
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.APPLICATION_JSON)
            .bodyValue(body)
            .retrieve()
            .bodyToMono(responseType)
            .block() ?: throw IllegalStateException("No response body for POST $path")

    /**
     * Reads the body as a String and parses it with the TypeReference, which can carry generic
     * types such as List<T> that a Class cannot express. An empty body skips map, so block()
     * returns null and this throws IllegalStateException.
     */
    override fun <T : Any> postJsonWithTypeRef(
        path: String,
        body: Any,
        responseType: TypeReference<T>,
    ): T =
        client
            .post()
            .uri(path)
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.APPLICATION_JSON)
            .bodyValue(body)
            .retrieve()
            .bodyToMono(String::class.java)
            .map { SharedSearchObjectMapper.readValue(it, responseType) }
            .block() ?: throw IllegalStateException("No response body for POST $path")

    override fun postJsonNoResponse(
        path: String,
        body: Any,
    ) {
        // The body is read and discarded only so that block() waits for the exchange to finish and
        // rethrows any error status.
        client
            .post()
            .uri(path)
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.TEXT_PLAIN)
            .bodyValue(body)
            .retrieve()
            .bodyToMono(String::class.java)
            .block()
    }
}
