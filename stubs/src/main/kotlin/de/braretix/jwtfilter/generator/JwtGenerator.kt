// Stand-in for the maker's JWT filter library, which no registry serves: encrypted JWTs (RSA-OAEP-256,
// A256GCM) with nimbus-jose-jwt, only the members this project calls.
package de.braretix.jwtfilter.generator

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.time.Duration
import java.util.Date

interface JwtGenerator {
    /** An encrypted token for [subject] carrying [claims], valid for [validFor]. */
    fun generate(subject: String, claims: Map<String, Any>, validFor: Duration): String
}

object JwtGenerators {
    fun createEncryptedJwtGenerator(keys: PublicKeyCache): JwtGenerator = object : JwtGenerator {
        override fun generate(subject: String, claims: Map<String, Any>, validFor: Duration): String {
            val now = System.currentTimeMillis()
            val claimsSet = JWTClaimsSet.Builder().subject(subject).issueTime(Date(now))
                .expirationTime(Date(now + validFor.toMillis()))
                .apply { claims.forEach { (name, value) -> claim(name, value) } }
                .build()
            val jwt = EncryptedJWT(JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM), claimsSet)
            jwt.encrypt(RSAEncrypter(checkNotNull(keys.publicKey) { "No public key configured" }))
            return jwt.serialize()
        }
    }
}
