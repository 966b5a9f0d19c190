/*
 * Supplies an AuthorizationContext to controller methods that declare one, built from the JWT
 * authentication in Spring Security's context. The resolver reads the request locale, parses the
 * profile ID from the token principal and the tenant ID from the token's "tenantId" claim, and
 * then asks AuthorizationService whether that profile may use the chat app. Missing, unknown or
 * unparsable authentication data becomes an UnauthorizedException, while a refused permission
 * check becomes a NotAllowedException. The same AuthorizationService is passed into each context
 * it returns.
 */
package de.braretix.chat.config

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.UnauthorizedException
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.jwtfilter.JwtAuthenticationToken
import jakarta.servlet.http.HttpServletRequest
import org.slf4j.LoggerFactory
import org.springframework.core.MethodParameter
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.LocaleResolver

public class AuthorizationContextResolver(
    private val authorizationService: AuthorizationService,
    private val localeResolver: LocaleResolver
) : HandlerMethodArgumentResolver {

    /**
     * Uses exact class equality, so only parameters declared as AuthorizationContext itself match,
     * not its supertypes or subtypes.
     */
    public override fun supportsParameter(parameter: MethodParameter): Boolean =
        AuthorizationContext::class.java == parameter.parameterType

    public override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?
    ): AuthorizationContext {
        // A request with no authentication in the security context is rejected before any parsing
        // or permission check.
        val authentication = SecurityContextHolder.getContext().authentication
            ?: throw UnauthorizedException("You must be logged in to perform this request")
        if (authentication is JwtAuthenticationToken) {
            // getNativeRequest returns null when the underlying request is not a servlet request,
            // and then the default locale is used.
            val httpServletRequest: HttpServletRequest? = webRequest.getNativeRequest(HttpServletRequest::class.java)
            val locale = if (httpServletRequest != null) {
                // A resolver that yields null also falls back to the default locale.
                localeResolver.resolveLocale(httpServletRequest)
                    ?: ApplicationConfiguration.DEFAULT_LOCALE
            } else {
                ApplicationConfiguration.DEFAULT_LOCALE
            }

            val profileId = profileId(authentication)
            val tenantId = tenantId(authentication)
            // Runs only after both IDs have parsed, so a malformed ID is reported as unauthorized
            // rather than as not allowed.
            checkUseChatApp(tenantId = tenantId, profileId = profileId)

            return AuthorizationContext(
                profileId = profileId,
                tenantId = tenantId,
                locale = locale,
                authService = authorizationService
            )
        }

        // Any other authentication type is logged by class name only, and the client gets a
        // generic message.
        LOG.warn("We received an unknown type of authentication: ${authentication.javaClass.name}")
        throw UnauthorizedException("An error occurred authorizing your request.")
    }

    private fun checkUseChatApp(tenantId: TenantId, profileId: ProfileId) {
        if (!authorizationService.mayUseChatApp(tenantId = tenantId, profileId = profileId)) {
            throw NotAllowedException("$profileId is not allowed to use chat app")
        }
    }

    private fun profileId(authentication: JwtAuthenticationToken): ProfileId {
        val principal = authentication.principal

        return try {
            // The raw principal is logged but never sent back; the IllegalArgumentException from
            // parsing becomes a generic UnauthorizedException.
            ProfileId.fromCanonicalId(principal)
        } catch (e: IllegalArgumentException) {
            LOG.warn("We received an unparsable profile ID: '$principal'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    private fun tenantId(authentication: JwtAuthenticationToken): TenantId {
        // A missing claim means no tenant; a claim of any type is turned into text with toString
        // before it is parsed.
        val tenantId = authentication.customJwtClaims["tenantId"]
            ?: throw UnauthorizedException("You must be logged in a valid tenant")
        return try {
            TenantId.fromCanonicalId(tenantId.toString())
        } catch (e: IllegalArgumentException) {
            LOG.warn("We received an unparsable tenant ID: '$tenantId'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(AuthorizationContextResolver::class.java)
    }
}
