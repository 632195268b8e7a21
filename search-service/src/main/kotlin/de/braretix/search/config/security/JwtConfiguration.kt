/*
 * Builds the primary JWT generator and verifier beans from base64-encoded key properties in the
 * Spring environment. One key cache, fed by two suppliers that read and decode the private and
 * public key properties, is passed to both factory calls, so issuing and checking tokens use the
 * same key material.
 */
package de.braretix.search.config.security

import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifier
import de.braretix.jwtfilter.verifier.JwtVerifiers

import java.util.Base64
import java.util.Optional

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.core.env.Environment

@Configuration
internal class JwtConfiguration(environment: Environment) {

    /**
     * Each supplier reads its property when it is called. A missing property gives an empty
     * Optional, while a value that is not valid base64 makes the decoder throw
     * IllegalArgumentException.
     */
    private val publicKeyCache = PublicKeyCache({
        Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY))
            .map { base64Decode(it) }
    }, {
        Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY))
            .map { base64Decode(it) }
    })

    @Bean
    @Primary
    internal fun jwtGenerator(): JwtGenerator {
        return JwtGenerators.createEncryptedJwtGenerator(publicKeyCache)
    }

    @Bean
    @Primary
    internal fun jwtVerifier(): JwtVerifier {
        return JwtVerifiers.createEncryptedTokenVerifier(publicKeyCache)
    }

    companion object {
        private const val ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY = "just.common.jwt.publicKey"
        private const val ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY = "just.common.jwt.privateKey"

        @Suppress("SameParameterValue")
        private fun base64Decode(base64Key: String): ByteArray {
            return Base64.getDecoder().decode(base64Key)
        }
    }
}
