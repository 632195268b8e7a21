// Stand-in for the maker's JWT filter library, which no registry serves: encrypted JWTs (RSA-OAEP-256,
// A256GCM) with nimbus-jose-jwt, only the members this project calls.
package de.braretix.jwtfilter.verifier

import com.nimbusds.jose.crypto.RSADecrypter
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.util.Date

interface JwtVerifier {
    /** The claims of a token that decrypts and has not expired, else null. */
    fun verify(token: String): JWTClaimsSet?
}

object JwtVerifiers {
    fun createEncryptedTokenVerifier(keys: PublicKeyCache): JwtVerifier = object : JwtVerifier {
        override fun verify(token: String): JWTClaimsSet? = runCatching {
            val jwt = EncryptedJWT.parse(token)
            jwt.decrypt(RSADecrypter(checkNotNull(keys.privateKey) { "No private key configured" }))
            jwt.jwtClaimsSet.takeIf { it.subject != null && it.expirationTime?.after(Date()) == true }
        }.getOrNull()
    }
}
