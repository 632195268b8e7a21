package de.braretix.search.config

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifiers
import de.braretix.search.authorization.AuthorizationContext
import de.braretix.search.exception.UnauthorizedException
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.TenantId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockFilterChain
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.context.request.ServletWebRequest
import tools.jackson.databind.json.JsonMapper
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Optional

class AuthorizationContextResolverTest {
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val keys = PublicKeyCache({ Optional.of(keyPair.private.encoded) }, { Optional.of(keyPair.public.encoded) })
    private val tenant = TenantId.random()
    private val resolver = AuthorizationContextResolver("http://127.0.0.1:9", JsonMapper())

    @AfterEach
    fun clear() = SecurityContextHolder.clearContext()

    private fun resolve(token: String): AuthorizationContext {
        val request = MockHttpServletRequest("POST", "/api/search").apply { addHeader("Authorization", "Bearer $token") }
        JwtAuthenticationProcessingFilter(JwtVerifiers.createEncryptedTokenVerifier(keys))
            .doFilter(request, MockHttpServletResponse(), MockFilterChain())
        return resolver.resolveArgument(
            org.springframework.core.MethodParameter(javaClass.getDeclaredMethod("resolve", String::class.java), 0),
            null, ServletWebRequest(request), null,
        )
    }

    private fun token(validFor: Duration, keys: PublicKeyCache = this.keys) =
        JwtGenerators.createEncryptedJwtGenerator(keys).generate("PROFILE,42", mapOf("tenantId" to tenant.toCanonicalId()), validFor)

    @Test
    fun `a valid token resolves to its profile and tenant`() {
        val context = resolve(token(Duration.ofMinutes(5)))
        assertEquals(ProfileId(42), context.profileId)
        assertEquals(tenant, context.tenantId)
    }

    @Test
    fun `an expired, foreign or garbled token authenticates nobody`() {
        val otherPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val foreign = PublicKeyCache({ Optional.of(otherPair.private.encoded) }, { Optional.of(otherPair.public.encoded) })
        listOf(token(Duration.ofSeconds(-5)), token(Duration.ofMinutes(5), foreign), "not-a-token").forEach {
            assertThrows(UnauthorizedException::class.java) { resolve(it) }
        }
    }
}
