/*
 * Configures Spring MVC in two ways. Handler methods get their authorization context argument from
 * AuthorizedContextArgumentResolver. JSON is written by a JucoObjectMapper that Spring Boot's
 * Jackson builder configures, and that builder also registers the JodaModule bean.
 */
package de.braretix.onx.server;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import com.fasterxml.jackson.datatype.joda.JodaModule;

import de.braretix.onx.authorization.common.AuthorizedContextArgumentResolver;
import de.braretix.onx.common.rest.JucoObjectMapper;

/**
 * Spring MVC: the handlers' authorization contexts, and Joda dates in JSON.
 */
@Configuration
public class WebConfiguration implements WebMvcConfigurer {

  private final AuthorizedContextArgumentResolver _authorizedContextArgumentResolver;

  @Autowired
  public WebConfiguration(final AuthorizedContextArgumentResolver authorizedContextArgumentResolver) {
    _authorizedContextArgumentResolver = authorizedContextArgumentResolver;
  }

  @Override
  public void addArgumentResolvers(final List<HandlerMethodArgumentResolver> resolvers) {
    // Spring consults custom resolvers after its built-in ones, so this resolver only sees
    // parameters that the built-in resolvers do not claim.
    resolvers.add(_authorizedContextArgumentResolver);
  }

  @Bean
  public JodaModule jodaModule() {
    // Spring Boot's auto-configured Jackson builder picks up Module beans and registers them, so
    // this module reaches the mapper below.
    return new JodaModule();
  }

  /** The app's one ObjectMapper, with Spring Boot's settings and modules (Joda dates as ISO text). */
  @Bean
  public JucoObjectMapper jucoObjectMapper(final Jackson2ObjectMapperBuilder builder) {
    final JucoObjectMapper objectMapper = new JucoObjectMapper();
    // configure copies the builder's modules, features and date settings onto the instance created
    // above, so the mapper gets Boot's settings and stays a JucoObjectMapper.
    builder.configure(objectMapper);
    return objectMapper;
  }
}
