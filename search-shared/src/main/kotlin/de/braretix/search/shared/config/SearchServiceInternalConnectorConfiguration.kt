/*
 * Spring Boot auto-configuration that builds at most one SearchHttpClient, chosen by the
 * just.search.service.connector property, and wraps it in a SearchServiceInternalConnector bean.
 * Both client beans back off if the application already defines a SearchHttpClient, so a custom
 * bean replaces them. The connector bean then uses whichever client exists. Each built-in client
 * targets the configured base URL with /internal appended.
 */
package de.braretix.search.shared.config

import de.braretix.search.shared.RestClientSearchHttpClient
import de.braretix.search.shared.SearchHttpClient
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.WebClientSearchHttpClient
import io.micrometer.observation.annotation.Observed
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.web.client.RestClient
import org.springframework.web.reactive.function.client.WebClient

@AutoConfiguration
open class SearchServiceInternalConnectorConfiguration {
    /**
     * Rest-client variant. Matches when
     * `just.search.service.connector` is unset or explicitly `restclient`.
     */
    @Bean
    @Observed
    @ConditionalOnMissingBean(SearchHttpClient::class)
    @ConditionalOnProperty(
        prefix = "just.search.service",
        name = ["connector"],
        havingValue = "restclient",
        matchIfMissing = true,
    )
    /**
     * baseUrl has no default here, so the property must be set. A trailing slash in it would leave
     * a double slash before internal.
     */
    open fun searchHttpClientRestClient(
        @Value("\${just.search.service.baseUrl}") searchBaseUrl: String,
        restClientBuilder: RestClient.Builder,
    ): SearchHttpClient = RestClientSearchHttpClient("$searchBaseUrl/internal", restClientBuilder)

    /**
     * Webclient variant. Matches when
     * `just.search.service.connector` is explicitly `webclient`. The request max in-memory
     * size is taken from `just.search.service.requestMaxInMemorySize`
     * (default 5 MB).
     */
    @Bean
    @Observed
    @ConditionalOnMissingBean(SearchHttpClient::class)
    @ConditionalOnProperty(
        prefix = "just.search.service",
        name = ["connector"],
        havingValue = "webclient",
    )
    open fun searchHttpClientWebClient(
        @Value("\${just.search.service.baseUrl}") searchBaseUrl: String,
        @Value("\${just.search.service.requestMaxInMemorySize:5242880}") requestMaxInMemorySize: Int,
        webClientBuilder: WebClient.Builder,
    ): SearchHttpClient =
        WebClientSearchHttpClient(
            "$searchBaseUrl/internal",
            webClientBuilder,
            requestMaxInMemorySize,
        )

    /**
     * Needs a SearchHttpClient bean. If the connector property names neither variant and no client
     * is defined elsewhere, this bean cannot be created.
     */
    @Bean @Observed
    open fun searchServiceInternalConnector(
        client: SearchHttpClient
    ): SearchServiceInternalConnector = SearchServiceInternalConnector(client)
}
