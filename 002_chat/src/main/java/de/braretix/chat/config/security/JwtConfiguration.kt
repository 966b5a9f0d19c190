/*
 * Builds the JWT beans from base64 key material held in Spring environment properties. The
 * constructor wires lambdas that read and decode the public/private key pair into one
 * PublicKeyCache, which the primary encrypting generator and the verifier share. The ejabberd
 * secret goes into a SecretKeyCache used by a separate plaintext-signed generator. Each lambda
 * yields an empty Optional when its property is unset.
 */
package de.braretix.chat.config.security

import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.keys.SecretKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifier
import de.braretix.jwtfilter.verifier.JwtVerifiers
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.core.env.Environment
import java.util.Base64
import java.util.Optional

@Configuration
class JwtConfiguration(environment: Environment) {

    private val publicKeyCache: PublicKeyCache
    private val ejabberdJwtSecretKeyCache: SecretKeyCache

    init {
        // The property is looked up when the lambda runs, not when this constructor runs, so the
        // value is read each time the cache invokes the provider.
        val privateKeyProvider = {
            Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY)).map { base64Decode(it) }
        }

        val publicKeyProvider = {
            Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY)).map { base64Decode(it) }
        }

        publicKeyCache = PublicKeyCache(
            { privateKeyProvider() },
            { publicKeyProvider() }
        )

        ejabberdJwtSecretKeyCache = SecretKeyCache(
            {
                Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_EJABBERD_JWT_SECRET_KEY))
                    .map { base64Decode(it) }
            }
        )
    }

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

    /**
     * This bean is not primary, so an unqualified JwtGenerator injection gets jwtGenerator; this
     * one must be requested by the name ejabberdJwtGenerator.
     */
    @Bean("ejabberdJwtGenerator")
    internal fun ejabberdJwtGenerator(): JwtGenerator {
        return JwtGenerators.createPlaintextSignedJwtGenerator(ejabberdJwtSecretKeyCache)
    }

    companion object {

        private const val ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY = "just.common.jwt.publicKey"
        private const val ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY = "just.common.jwt.privateKey"
        private const val ENVIRONMENT_KEY_FOR_EJABBERD_JWT_SECRET_KEY = "just.common.jwt.ejabberd.secretKey"

        const val DEFAULT_LIFETIME = 120L

        /**
         * Uses the standard, not URL-safe, alphabet; a malformed value throws
         * IllegalArgumentException.
         */
        private fun base64Decode(base64Key: String): ByteArray {
            return Base64.getDecoder().decode(base64Key)
        }
    }
}
