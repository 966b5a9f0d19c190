/*
 * Builds the single stateless security filter chain. A JWT filter built on the primary JwtVerifier
 * authenticates requests, while Swagger resources and the internal API are both skipped by that
 * filter and permitted without authentication. Every other request needs full authentication, so
 * anonymous requests there are rejected.
 */
package de.braretix.chat.config.security

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import de.braretix.jwtfilter.verifier.JwtVerifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher
import org.springframework.security.web.util.matcher.OrRequestMatcher

@Configuration
@EnableWebSecurity
class WebSecurityConfiguration {

    @Bean
    fun configureSecurity(http: HttpSecurity, jwtVerifier: JwtVerifier): SecurityFilterChain {

        val filter = JwtAuthenticationProcessingFilter(jwtVerifier)
        val ignoredPathMatchers = (SWAGGER_RESOURCES + INTERNAL_API)
            .map { PathPatternRequestMatcher.withDefaults().matcher(it) }
        val jwtFilter = filter.applyIgnoreFilterMatcher(OrRequestMatcher(ignoredPathMatchers))
        http
            .sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.STATELESS) }
            .exceptionHandling(Customizer.withDefaults())
            .csrf { it.disable() }
            .headers { it.cacheControl(Customizer.withDefaults()) }
            .anonymous(Customizer.withDefaults())
            .authorizeHttpRequests {
                // These matchers must be declared before anyRequest, which Spring Security
                // requires to be the last rule.
                it.requestMatchers(*SWAGGER_RESOURCES, INTERNAL_API).permitAll()
                it.anyRequest().fullyAuthenticated()
            }
            .addFilterAfter(jwtFilter, AbstractPreAuthenticatedProcessingFilter::class.java)
        return http.build()
    }

    companion object {
        private const val INTERNAL_API = "/internal/**"
        private val SWAGGER_RESOURCES = arrayOf("/v3/api-docs/**", "/swagger-ui/**")
    }
}
