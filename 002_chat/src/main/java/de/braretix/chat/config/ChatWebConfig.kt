/*
 * Wires the chat's request handling into Spring MVC. Controller parameters of type
 * AuthorizationContext are filled by an AuthorizationContextResolver that resolves locales with a
 * ChatLocaleResolver. MobileAppVersionCheckInterceptor runs only for requests under /api/mobile.
 */
package de.braretix.chat.config

import de.braretix.chat.authorization.AuthorizationService
import org.springframework.context.annotation.Configuration
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
public class ChatWebConfig(
    private val authorizationService: AuthorizationService
) : WebMvcConfigurer {

    override fun addArgumentResolvers(argumentResolvers: MutableList<HandlerMethodArgumentResolver>) {
        val resolver = AuthorizationContextResolver(
            authorizationService = authorizationService,
            localeResolver = ChatLocaleResolver()
        )
        argumentResolvers.add(resolver)
    }

    override fun addInterceptors(registry: InterceptorRegistry) {
        // The pattern ** matches /api/mobile and every path below it.
        registry.addInterceptor(MobileAppVersionCheckInterceptor).addPathPatterns("/api/mobile/**")
    }
}
