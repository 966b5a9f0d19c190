package de.braretix.onx.security.jwt;

import java.util.Base64;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.jwtfilter.verifier.JwtVerifiers;

/**
 * The key pair of the user tokens (settings jwt.publicKey and jwt.privateKey, base64 DER) and the
 * generator and verifier of the encrypted tokens.
 */
@Configuration
public class JwtConfiguration {

  @Bean
  public PublicKeyCache publicKeyCache(@Value("${jwt.privateKey}") final String privateKey,
      @Value("${jwt.publicKey}") final String publicKey) {
    // The suppliers decode only when the cache calls them, so text that is not base64 fails then,
    // not at startup.
    return new PublicKeyCache(() -> Optional.of(Base64.getDecoder().decode(privateKey)),
        () -> Optional.of(Base64.getDecoder().decode(publicKey)));
  }

  /**
   * JwtCookieManager selects this bean by name; renaming it breaks the wiring.
   */
  @Bean(name = "encryptedJwtGenerator")
  public JwtGenerator encryptedJwtGenerator(final PublicKeyCache publicKeyCache) {
    return JwtGenerators.createEncryptedJwtGenerator(publicKeyCache);
  }

  /** Reads the user tokens that the generator above issues. */
  @Bean
  public JwtVerifier userTokenVerifier(final PublicKeyCache publicKeyCache) {
    // Shares the generator's key cache, so it can read the tokens the generator issues.
    return JwtVerifiers.createEncryptedTokenVerifier(publicKeyCache);
  }
}
