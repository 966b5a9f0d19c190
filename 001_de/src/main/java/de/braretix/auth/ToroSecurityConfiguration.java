/*
 * Spring configuration that enables web security and registers three authentication-related beans
 * built from other beans and properties. Each factory method only wires its dependencies into a
 * constructor; what the resulting filters do is defined in their own classes.
 */
package de.braretix.auth;

import de.braretix.jwtfilter.JwtCookieRefreshFilter;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.onx.security.jwt.JwtCookieManager;
import de.braretix.onx.security.service.impl.JustAuthenticationDetailsSource;
import de.braretix.onx.security.trusteddevice.business.TrustedDeviceCookieService;

import java.time.Clock;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

@Configuration
@EnableWebSecurity
@ParametersAreNonnullByDefault
public class ToroSecurityConfiguration {

  /**
   * Registered under an explicit name, so other configuration can refer to it by that name rather
   * than by type.
   */
  @Bean(name = "jwtCookieRefreshFilter")
  @Nonnull
  public JwtCookieRefreshFilter cookieRefreshFilter(@Qualifier("encryptedJwtGenerator") JwtGenerator jwtGenerator,
                                                    @Value("${sessionTimeout}") int sessionTimeout,
                                                    @Value("${auth.cookie.just-id.refreshIntervalMinutes:5}") int tokenRefreshIntervalMinutes,
                                                    Clock clock) {
    return new JwtCookieRefreshFilter(jwtGenerator, sessionTimeout, tokenRefreshIntervalMinutes, clock);
  }

  @Nonnull
  @Bean
  public JustIdCookieOnRememberMeFilter justIdCookieRememberMeFilter(JwtCookieManager jwtCookieManager) {
    return new JustIdCookieOnRememberMeFilter(jwtCookieManager);
  }

  @Nonnull
  @Bean
  public JustAuthenticationDetailsSource justAuthenticationDetailsSource(TrustedDeviceCookieService trustedDeviceCookieService) {
    return new JustAuthenticationDetailsSource(trustedDeviceCookieService);
  }

}
