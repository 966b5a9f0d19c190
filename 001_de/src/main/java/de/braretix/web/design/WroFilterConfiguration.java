package de.braretix.web.design;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

import de.braretix.onx.design.business.ThemeReadDataService;
import de.braretix.onx.design.shared.model.Theme;
import de.braretix.onx.design.shared.model.ThemeWebResource;
import ro.isdc.wro.http.ConfigurableWroFilter;
import ro.isdc.wro.http.WroFilter;
import ro.isdc.wro.manager.factory.ConfigurableWroManagerFactory;
import ro.isdc.wro.model.WroModel;
import ro.isdc.wro.model.factory.WroModelFactory;
import ro.isdc.wro.model.factory.XmlModelFactory;
import ro.isdc.wro.model.group.DefaultGroupExtractor;
import ro.isdc.wro.model.group.Group;
import ro.isdc.wro.model.group.GroupExtractor;
import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.ResourceType;
import ro.isdc.wro.model.resource.locator.UriLocator;

/**
 * wro4j: the groups of wro.xml on the classpath, served by the WroFilter under /assets as
 * "{group}__{hash}.css|js", configured by wro.properties; each theme adds its CSS group
 * (ThemeWebResource's group name, built by ThemeCssUriLocator).
 */
@Configuration
public class WroFilterConfiguration {

  /**
   * Splits a file name into group and hash: "juco__abc.css" names the group "juco".
   */
  private static final String HASH_SEPARATOR = "__";

  @Bean(name = "wroProperties")
  public PropertiesFactoryBean wroProperties() {
    final PropertiesFactoryBean properties = new PropertiesFactoryBean();
    // Loaded from the classpath; the same Properties object is passed to the filter and to the
    // manager factory.
    properties.setLocation(new ClassPathResource("wro.properties"));
    return properties;
  }

  @Bean
  public WroFilter wroFilter(@Qualifier("wroProperties") final Properties wroProperties,
      final ThemeReadDataService themeReadDataService) {
    final ConfigurableWroFilter filter = new ConfigurableWroFilter();
    filter.setProperties(wroProperties);
    filter.setWroManagerFactory(new ConfigurableWroManagerFactory() {
      @Override
      protected Properties newConfigProperties() {
        // Hands wro4j the injected properties instead of letting it look for its own configuration
        // file.
        return wroProperties;
      }

      @Override
      protected void contributeLocators(final Map<String, UriLocator> map) {
        // Key "theme" registers the locator; ThemeCssUriLocator accepts only URIs starting with
        // "theme:".
        map.put("theme", new ThemeCssUriLocator(themeReadDataService));
      }

      @Override
      protected WroModelFactory newModelFactory() {
        return new XmlModelFactory() {
          @Override
          protected InputStream getModelResourceAsStream() throws IOException {
            return new ClassPathResource("wro.xml").getInputStream();
          }

          @Override
          public synchronized WroModel create() {
            final WroModel model = super.create();
            for (final Theme theme : themeReadDataService.getAvailableThemes()) {
              // One group per theme, named by ThemeWebResource, with a single CSS resource
              // "theme:<theme id>" that the theme locator turns into the CSS.
              model.addGroup(new Group(ThemeWebResource.of(theme.getId()).getGroupName())
                  .addResource(Resource.create(ThemeCssUriLocator.uri(theme.getId()), ResourceType.CSS)));
            }
            return model;
          }
        };
      }

      @Override
      protected GroupExtractor newGroupExtractor() {
        return new DefaultGroupExtractor() {
          @Override
          public String getGroupName(final HttpServletRequest request) {
            // the hash in the name only makes the URL change with the content
            final String name = super.getGroupName(request);
            // Cuts at the first "__": "theme-x__123" becomes "theme-x". A null name, or one
            // without the separator, is returned unchanged.
            return name == null || !name.contains(HASH_SEPARATOR) ? name
                : name.substring(0, name.indexOf(HASH_SEPARATOR));
          }
        };
      }
    });
    return filter;
  }

  /** The cache handler hears of the servlet context through JcServletContextListener only. */
  @Bean
  public ServletListenerRegistrationBean<WroCacheHandlerImpl> wroCacheHandlerListenerRegistration(
      final WroCacheHandlerImpl wroCacheHandler) {
    final ServletListenerRegistrationBean<WroCacheHandlerImpl> registration =
        new ServletListenerRegistrationBean<>(wroCacheHandler);
    // Disabled, so Spring Boot does not add it to the servlet context as a listener. The bean is
    // still created and can be injected.
    registration.setEnabled(false);
    return registration;
  }

  @Bean
  public FilterRegistrationBean<WroFilter> wroFilterRegistration(final WroFilter wroFilter) {
    final FilterRegistrationBean<WroFilter> registration = new FilterRegistrationBean<>(wroFilter);
    // Only requests under /assets/ pass through wro4j; no other path reaches the filter.
    registration.addUrlPatterns("/assets/*");
    return registration;
  }
}
