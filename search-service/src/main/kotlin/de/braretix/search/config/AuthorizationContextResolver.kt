/*
 * Turns the current Spring Security authentication into an AuthorizationContext for controller
 * parameters of that type. A JwtAuthenticationToken supplies the profile id from its principal and
 * the tenant from a custom claim. A BearerTokenAuthentication instead triggers a GET to the toro
 * person endpoint with the same token, and both ids are read from the JSON reply. Every failure
 * path ends in UnauthorizedException with a generic message, while the details go only to the
 * warning log.
 */
package de.braretix.search.config

import de.braretix.jwtfilter.JwtAuthenticationToken
import de.braretix.search.authorization.AuthorizationContext
import de.braretix.search.exception.UnauthorizedException
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.TenantId

import org.slf4j.LoggerFactory
import org.springframework.core.MethodParameter
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.client.NoOpResponseErrorHandler
import org.springframework.web.client.RestTemplate
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

import tools.jackson.databind.ObjectMapper

class AuthorizationContextResolver(
    private val toroBaseUrl: String,
    private val objectMapper: ObjectMapper,
    private val rest: RestTemplate = RestTemplate().apply { errorHandler = NoOpResponseErrorHandler() },
) : HandlerMethodArgumentResolver {
    companion object {
        private val LOG = LoggerFactory.getLogger(AuthorizationContextResolver::class.java)
    }

    override fun supportsParameter(parameter: MethodParameter): Boolean {
        // Exact class equality, so a parameter declared as a subtype or supertype of
        // AuthorizationContext is not resolved here.
        return AuthorizationContext::class.java == parameter.parameterType
    }

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?,
    ): AuthorizationContext {
        // A missing authentication is rejected before any token type is inspected.
        val authentication = SecurityContextHolder.getContext().authentication
            ?: throw UnauthorizedException("You must be logged in to perform this request")

        return when (authentication) {
            is JwtAuthenticationToken -> AuthorizationContext(
                profileId(authentication),
                tenantId(authentication)
            )

            is BearerTokenAuthentication -> {
                // Each request with a bearer token costs one remote call, as nothing here caches
                // the result.
                val currentPersonInfo = currentPersonInfo(authentication)
                AuthorizationContext(
                    profileId(currentPersonInfo),
                    tenantId(currentPersonInfo)
                )
            }

            else -> {
                // Only the class name is logged, never the token itself.
                LOG.warn("We received an unknown type of authentication: ${authentication::class.java.name}")
                throw UnauthorizedException("An error occurred authorizing your request.")
            }
        }
    }

    private fun currentPersonInfo(authentication: BearerTokenAuthentication): Map<String, String> {
        val headers = HttpHeaders()
        // The caller's own token is forwarded, so toro answers for that person.
        headers.add("Authorization", "Bearer ${authentication.token.tokenValue}")
        val request = HttpEntity<Void>(headers)

        val response = rest.exchange(
            "$toroBaseUrl/api/v1/person/current",
            HttpMethod.GET,
            request,
            String::class.java
        )

        // Only exactly 200 passes; a 204 or any other status, 2xx included, is rejected.
        if (response.statusCode != HttpStatus.OK) {
            LOG.warn("Failed to retrieve person info from toro internal API: ${response.statusCode}")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }

        // Keys and values are turned into strings by templating, so a JSON number 42 becomes "42"
        // and a JSON null becomes the text "null", which the id parsers then see.
        return objectMapper
            .readValue(response.body, Map::class.java)
            .entries
            .associate { "${it.key}" to "${it.value}" }
    }

    private fun profileId(authentication: JwtAuthenticationToken): ProfileId {
        val principal = authentication.principal
        // Only IllegalStateException is mapped to UnauthorizedException; any other exception from
        // parsing propagates unchanged.
        return try {
            ProfileId.fromCanonicalId(principal)
        } catch (ex: IllegalStateException) {
            LOG.warn("We received an unparsable profile ID: '$principal'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    private fun profileId(currentPersonInfo: Map<String, String>): ProfileId {
        // A missing "id" key is rejected here; a present but null value arrives as "null" and
        // fails in parsing instead.
        val profileIdString = currentPersonInfo["id"]
            ?: run {
                LOG.warn("Failed to extract profile id from internal toro API response")
                throw UnauthorizedException("An error occurred authorizing your request.")
            }

        return try {
            ProfileId.fromCanonicalId(profileIdString)
        } catch (ex: IllegalStateException) {
            LOG.warn("Received an unparsable profile ID from toro: '$profileIdString'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    private fun tenantId(authentication: JwtAuthenticationToken): TenantId {
        // A missing claim throws without a log entry and with its own message, unlike the parse
        // failure below.
        val tenantId = authentication.customJwtClaims["tenantId"]
            ?: throw UnauthorizedException("You must be logged in a valid tenant")

        return try {
            // The claim is stringified first, so a non-string claim value is parsed from its
            // toString form.
            TenantId.fromCanonicalId(tenantId.toString())
        } catch (ex: IllegalStateException) {
            LOG.warn("We received an unparsable tenant ID: '$tenantId'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    private fun tenantId(currentPersonInfo: Map<String, String>): TenantId {
        // Reads the "tenantId" key of the toro reply, with the same missing and null handling as
        // profileId.
        val tenantIdString = currentPersonInfo["tenantId"]
            ?: run {
                LOG.warn("Failed to extract tenant id from internal toro API response")
                throw UnauthorizedException("An error occurred authorizing your request.")
            }

        return try {
            TenantId.fromCanonicalId(tenantIdString)
        } catch (ex: IllegalStateException) {
            LOG.warn("Received an unparsable tenant ID from toro: '$tenantIdString'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }
}
