/*
 * Checks that AuthorizationContextResolver refuses to resolve an Authentication argument, throwing
 * UnauthorizedException, when the security context has no authentication, when the JWT token's
 * claims are empty and so carry no tenant, and when the authentication is of a type other than the
 * JWT token.
 */
package de.braretix.search.config

import de.braretix.jwtfilter.JwtAuthenticationToken
import de.braretix.search.exception.UnauthorizedException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.springframework.core.MethodParameter
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.security.authentication.TestingAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.context.request.ServletWebRequest
import tools.jackson.databind.json.JsonMapper

class AuthorizationContextResolverTest {
    private val resolver = AuthorizationContextResolver("http://127.0.0.1:9", JsonMapper())

    /**
     * The security context holder keeps its context per thread, so it is cleared after each test
     * so that an authentication set in the loop does not carry over.
     */
    @AfterEach
    fun clear() = SecurityContextHolder.clearContext()

    /**
     * Called only through reflection, so that MethodParameter can point at a parameter of type
     * Authentication.
     */
    @Suppress("unused")
    private fun handler(authentication: Authentication?) = Unit

    @Test
    fun `no authentication, a token without tenant and an unknown authentication type are unauthorized`() {
        val parameter = MethodParameter(javaClass.getDeclaredMethod("handler", Authentication::class.java), 0)
        // For each case, the authentication is placed in the security context, and then the
        // resolver is called with a plain request that carries no headers.
        listOf(
            null,
            JwtAuthenticationToken("PROFILE,42", emptyMap(), "token"),
            TestingAuthenticationToken("PROFILE,42", "secret", "ROLE_USER"),
        ).forEach { authentication ->
            SecurityContextHolder.getContext().authentication = authentication
            assertThrows(UnauthorizedException::class.java) {
                resolver.resolveArgument(parameter, null, ServletWebRequest(MockHttpServletRequest()), null)
            }
        }
    }
}
