// Stand-in for the maker's JWT filter library, which no registry serves: encrypted JWTs (RSA-OAEP-256,
// A256GCM) with nimbus-jose-jwt, only the members this project calls.
package de.braretix.jwtfilter.keys

import java.security.KeyFactory
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Optional

/**
 * Holds the RSA key pair read once from the two providers: the private key as PKCS#8 DER, the public
 * key as X.509 DER. A missing key stays absent.
 */
class PublicKeyCache(
    privateKeyProvider: () -> Optional<ByteArray>,
    publicKeyProvider: () -> Optional<ByteArray>,
) {
    val privateKey: RSAPrivateKey? by lazy {
        privateKeyProvider().map { KEYS.generatePrivate(PKCS8EncodedKeySpec(it)) as RSAPrivateKey }.orElse(null)
    }
    val publicKey: RSAPublicKey? by lazy {
        publicKeyProvider().map { KEYS.generatePublic(X509EncodedKeySpec(it)) as RSAPublicKey }.orElse(null)
    }

    private companion object {
        val KEYS: KeyFactory = KeyFactory.getInstance("RSA")
    }
}
