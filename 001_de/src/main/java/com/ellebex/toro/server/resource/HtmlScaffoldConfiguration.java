package com.ellebex.toro.server.resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;

/**
 * The shell page: HtmlScaffoldServlet serves /html (its SERVLET_PATH) by its bean name, and the
 * installation's base URL (server.url, where logout and accepted terms lead) by its alias /, with the
 * platform version, the image server's URL and the settings; the context bar's services that the
 * page uses come from de.braretix.context.api, outside the start class's packages.
 */
@Configuration
@ComponentScan("de.braretix.context.api")
public class HtmlScaffoldConfiguration {

  /**
   * The bean names are URL paths: mapped by bean name, the same servlet answers /html and /.
   */
  @Bean(name = {"/html", "/"})
  public HtmlScaffoldServlet htmlScaffoldServlet(@Value("${justconnect.version}") final String version,
      @Value("${imageServer.url}") final String imageServerUrl, final Settings settings) {
    // The servlet is built here rather than scanned, so the version, image server URL and settings
    // are set before it is returned.
    final HtmlScaffoldServlet servlet = new HtmlScaffoldServlet();
    servlet.setVersion(version);
    servlet.setImageServerUrl(imageServerUrl);
    servlet.setSettings(settings);
    return servlet;
  }

  /**
   * The page sets the signed-in person's language for the session; without one the request's
   * Accept-Language header decides.
   */
  @Bean(name = "localeResolver")
  public LocaleResolver localeResolver() {
    // DispatcherServlet looks up its locale resolver by the bean name localeResolver, so that name
    // must stay.
    return new SessionLocaleResolver();
  }
}
