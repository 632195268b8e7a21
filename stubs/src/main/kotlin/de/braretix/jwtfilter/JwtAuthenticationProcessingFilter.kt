// Stand-in for the maker's JWT filter library, which no registry serves: encrypted JWTs (RSA-OAEP-256,
// A256GCM) with nimbus-jose-jwt, only the members this project calls.
package de.braretix.jwtfilter

import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.util.matcher.RequestMatcher
import org.springframework.web.filter.OncePerRequestFilter

/**
 * Authenticates a request from its `Authorization: Bearer <token>` header; a request without a token
 * that verifies is answered 401. Requests matching the ignore matcher pass untouched.
 */
class JwtAuthenticationProcessingFilter(private val verifier: JwtVerifier) : OncePerRequestFilter() {
    private var ignoreMatcher: RequestMatcher? = null

    fun applyIgnoreFilterMatcher(matcher: RequestMatcher): JwtAuthenticationProcessingFilter =
        apply { ignoreMatcher = matcher }

    override fun shouldNotFilter(request: HttpServletRequest) = ignoreMatcher?.matches(request) == true

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val claims = token?.let(verifier::verify)
            ?: return run { response.status = HttpServletResponse.SC_UNAUTHORIZED }
        val custom = claims.claims.filterKeys { it !in setOf("sub", "exp", "iat") }
        SecurityContextHolder.getContext().authentication = JwtAuthenticationToken(claims.subject, custom, token)
        filterChain.doFilter(request, response)
    }
}
