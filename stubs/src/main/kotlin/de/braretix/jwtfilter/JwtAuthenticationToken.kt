// Stand-in for the maker's JWT filter library, which no registry serves: encrypted JWTs (RSA-OAEP-256,
// A256GCM) with nimbus-jose-jwt, only the members this project calls.
package de.braretix.jwtfilter

import org.springframework.security.authentication.AbstractAuthenticationToken

/**
 * A verified token: the principal is the token's subject, the other claims are [customJwtClaims].
 */
class JwtAuthenticationToken(
    private val subject: String,
    val customJwtClaims: Map<String, Any>,
    private val token: String,
) : AbstractAuthenticationToken(emptyList()) {
    init {
        isAuthenticated = true
    }

    override fun getPrincipal(): String = subject

    override fun getCredentials(): String = token
}
