/*
 * Registers one AuthorizationContextResolver with Spring MVC, built from the configured internal
 * base URL and the injected ObjectMapper, so controller methods can receive parameters resolved by
 * it.
 */
package de.braretix.search.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import tools.jackson.databind.ObjectMapper

@Configuration
class SearchWebConfig(
    @Value("\${just.toro.internal.baseurl}")
    private val toroBaseUrl: String,
    private val objectMapper: ObjectMapper
) : WebMvcConfigurer {
    override fun addArgumentResolvers(argumentResolvers: MutableList<HandlerMethodArgumentResolver>) {
        // Built once when Spring MVC is configured, so this single instance serves every request.
        argumentResolvers.add(AuthorizationContextResolver(toroBaseUrl, objectMapper))
    }
}
