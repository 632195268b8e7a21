/*
 * Supplies controller methods with an AuthorizationContext built from whoever Spring Security has
 * authenticated for the current request. For a JwtAuthenticationToken the profile ID comes from
 * the principal and the tenant ID from the custom tenantId claim. For a BearerTokenAuthentication
 * the token is forwarded to a person endpoint under toroBaseUrl, and both IDs are read from the
 * JSON it returns. No authentication, an unknown authentication type, a non-OK reply, a missing
 * key and an ID whose parse throws IllegalStateException all end in UnauthorizedException.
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
import org.springframework.web.client.RestTemplate
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer
import tools.jackson.databind.ObjectMapper

/**
 * The rest parameter defaults to a new RestTemplate so callers can supply their own client;
 * objectMapper is used only to parse the person endpoint's reply.
 */
class AuthorizationContextResolver(
  private val toroBaseUrl: String,
  private val objectMapper: ObjectMapper,
  private val rest: RestTemplate = RestTemplate()
) : HandlerMethodArgumentResolver {

  companion object {

    private val LOG = LoggerFactory.getLogger(AuthorizationContextResolver::class.java)

  }

  /**
   * Spring asks this before resolveArgument; the type is compared with equals, so only parameters
   * declared exactly as AuthorizationContext match, not subtypes.
   */
  override fun supportsParameter(parameter: MethodParameter): Boolean =
    AuthorizationContext::class.java.equals(parameter.parameterType)

  @Throws(UnauthorizedException::class)
  override fun resolveArgument(
    parameter: MethodParameter,
    mavContainer: ModelAndViewContainer?,
    webRequest: NativeWebRequest,
    binderFactory: WebDataBinderFactory?
  ): AuthorizationContext {
    // A null authentication means nothing authenticated this request, so it is rejected before any
    // type dispatch.
    val authentication = SecurityContextHolder.getContext().authentication
      ?: throw UnauthorizedException(
        "You must be logged in to perform this request"
      )
    return when (authentication) {
      is JwtAuthenticationToken ->
        AuthorizationContext(
          profileId(authentication),
          tenantId(authentication)
        )

      is BearerTokenAuthentication -> {
        // This branch makes a remote call every time such an argument is resolved, because the IDs
        // come from the endpoint rather than from the token object.
        val currentPersonInfo = currentPersonInfo(authentication)
        AuthorizationContext(profileId(currentPersonInfo), tenantId(currentPersonInfo))
      }
      else -> {
        LOG.warn("We received an unknown type of authentication: ${authentication.javaClass.name}")
        throw UnauthorizedException("An error occurred authorizing your request.")
      }
    }
  }

  private fun currentPersonInfo(authentication: BearerTokenAuthentication): Map<String, String> {
    val headers = HttpHeaders().apply {
      // The caller's own token is sent on, so the endpoint answers for that same person.
      add("Authorization", "Bearer ${authentication.token.tokenValue}")
    }
    val request = HttpEntity<String>(headers)

    val response = rest.exchange(
      "$toroBaseUrl/api/v1/person/current",
      HttpMethod.GET,
      request,
      String::class.java
    )

    // Only exactly 200 is accepted; a 204, for example, also ends in UnauthorizedException.
    if (response.statusCode != HttpStatus.OK) {
      LOG.warn("Failed to retrieve person info from toro internal API: ${response.statusCode}")
      throw UnauthorizedException("An error occurred authorizing your request.")
    }

    val responseMap = objectMapper.readValue(response.body, Map::class.java)
    // Keys and values are converted through string templates, so a numeric id of 42 in the JSON
    // becomes "42" before the lookups in profileId and tenantId.
    return responseMap.entries.associate { (k, v) -> "$k" to "$v" }
  }

  private fun profileId(authentication: JwtAuthenticationToken): ProfileId {
    val canonicalValue = authentication.principal
    try {
      // Only IllegalStateException from parsing is translated; the raw value is logged so that bad
      // principals can be traced.
      return ProfileId.fromCanonicalId(canonicalValue)
    }
    catch (ex: IllegalStateException) {
      LOG.warn("We received an unparsable profile ID: '$canonicalValue'")
      throw UnauthorizedException("An error occurred authorizing your request.")
    }
  }

  /**
   * A missing "id" key and an unparsable value log different warnings, but the client gets the
   * same generic message for both.
   */
  private fun profileId(currentPersonInfo: Map<String, String>): ProfileId {
    val profileIdString = currentPersonInfo["id"]
    if (profileIdString == null) {
      LOG.warn("Failed to extract profile id from internal toro API response")
      throw UnauthorizedException("An error occurred authorizing your request.")
    }
    try {
      return ProfileId.fromCanonicalId(profileIdString)
    }
    catch (ex: IllegalStateException) {
      LOG.warn("Received an unparsable profile ID from toro: '$profileIdString'")
      throw UnauthorizedException("An error occurred authorizing your request.")
    }
  }

  private fun tenantId(authentication: JwtAuthenticationToken): TenantId {
    // A missing claim gets its own message and no log line; a present value of any type is
    // stringified before parsing.
    val tenantId = authentication.customJwtClaims["tenantId"]
      ?: throw UnauthorizedException("You must be logged in a valid tenant")
    try {
      return TenantId.fromCanonicalId(tenantId.toString())
    }
    catch (ex: IllegalStateException) {
      LOG.warn("We received an unparsable tenant ID: '$tenantId'")
      throw UnauthorizedException("An error occurred authorizing your request.")
    }
  }

  private fun tenantId(currentPersonInfo: Map<String, String>): TenantId {
    val tenantIdString = currentPersonInfo["tenantId"]
    if (tenantIdString == null) {
      LOG.warn("Failed to extract tenant id from internal toro API response")
      throw UnauthorizedException("An error occurred authorizing your request.")
    }
    try {
      return TenantId.fromCanonicalId(tenantIdString)
    }
    catch (ex: IllegalStateException) {
      LOG.warn("Received an unparsable tenant ID from toro: '$tenantIdString'")
      throw UnauthorizedException("An error occurred authorizing your request.")
    }
  }

}
