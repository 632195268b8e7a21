/*
 * Adds a custom argument resolver to Spring MVC, built from the injected internal Toro base URL
 * and the shared Jackson ObjectMapper.
 */
package de.braretix.search.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import tools.jackson.databind.ObjectMapper

/**
 * Solr Search Service specific configuration.
 *
 * Configures:
 * - Authorization context resolver for Toro integration
 */
@Configuration
class SearchWebConfig(
    @Value("\${just.toro.internal.baseurl}")
    private val toroBaseUrl: String,
    private val objectMapper: ObjectMapper,
) : WebMvcConfigurer {
    override fun addArgumentResolvers(argumentResolvers: MutableList<HandlerMethodArgumentResolver>) {
        // Each call builds a new resolver from the just.toro.internal.baseurl value and appends it
        // after any resolvers already in the list.
        argumentResolvers.add(AuthorizationContextResolver(toroBaseUrl, objectMapper))
    }
}
