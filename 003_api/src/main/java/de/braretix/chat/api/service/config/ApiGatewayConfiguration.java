/*
 * Builds a RestOperations client whose outgoing calls carry the Authorization and just-token
 * headers of the servlet request currently being served. The interceptor bean is request-scoped
 * behind a class-based proxy. The RestTemplate is built once, and on each call the proxy hands the
 * work to the interceptor of whichever web request is active. Calls made with no active web
 * request cannot resolve that target.
 */
package de.braretix.chat.api.service.config;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;

@Configuration
@ParametersAreNonnullByDefault
public class ApiGatewayConfiguration {

    @Bean(name = "apiGatewayAuthInterceptor")
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public @Nonnull ClientHttpRequestInterceptor authInterceptor(final HttpServletRequest request) {
        // Runs on every outgoing call: both headers are copied from the captured incoming request,
        // then the outgoing request and its body are passed on.
        return (apiGatewayRequest, body, execution) -> {
            copyHeader(request, apiGatewayRequest, "Authorization");
            copyHeader(request, apiGatewayRequest, "just-token");

            return execution.execute(apiGatewayRequest, body);
        };
    }

    private void copyHeader(final HttpServletRequest fromRequest, final HttpRequest toRequest,
        final String header) {
        // add appends a value to any values the outgoing request already holds for that header; it
        // does not replace them.
        toRequest.getHeaders().add(header, fromRequest.getHeader(header));
    }

    @Bean(name = "apiGatewayRestOperations")
    public @Nonnull RestOperations apiRestOperations(@Qualifier("apiGatewayAuthInterceptor")
    final ClientHttpRequestInterceptor authInterceptor) {
        final RestTemplate restTemplate = new RestTemplate();
        restTemplate.getInterceptors().add(authInterceptor);
        return restTemplate;
    }
}
