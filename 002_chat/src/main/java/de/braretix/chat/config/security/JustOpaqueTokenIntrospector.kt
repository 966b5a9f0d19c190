/*
 * Wraps the Nimbus introspector so that each validated opaque token yields a principal named by
 * its profileId attribute instead of the default name, keeping every introspected attribute.
 * Authorities are rebuilt from the scope attribute, with each scope value prefixed with SCOPE_.
 */
package de.braretix.chat.config.security

import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal
import org.springframework.security.oauth2.server.resource.introspection.NimbusOpaqueTokenIntrospector
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector

class JustOpaqueTokenIntrospector(
    introspectionUri: String,
    clientId: String,
    clientSecret: String,
) : OpaqueTokenIntrospector {
    private val delegate: OpaqueTokenIntrospector = NimbusOpaqueTokenIntrospector(introspectionUri, clientId, clientSecret)

    override fun introspect(token: String): OAuth2AuthenticatedPrincipal {
        val principal = delegate.introspect(token)
        val profileId = principal.getAttribute<String>("profileId")
        val attributes = principal.attributes
        return DefaultOAuth2AuthenticatedPrincipal(profileId, attributes, extractAuthorities(principal!!))
    }

    /**
     * A missing scope attribute gives an empty list; a token with scopes read and write yields
     * SCOPE_read and SCOPE_write.
     */
    private fun extractAuthorities(principal: OAuth2AuthenticatedPrincipal): List<GrantedAuthority> = principal.getAttribute<List<String>>("scope")
        .orEmpty()
        .map { "SCOPE_$it" }
        .map { SimpleGrantedAuthority(it) }
        .toList()
}
