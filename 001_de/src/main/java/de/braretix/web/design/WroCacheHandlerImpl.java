/*
 * Keeps the wro4j resource cache in step with themes and maps web resources to hashed asset URLs.
 * The constructor registers the instance with the servlet context listener, the theme update
 * source and the LESS reload source, so startup, theme changes and reloads all arrive here. Every
 * wro4j call needs a thread-bound Context: request-driven methods build one from the incoming
 * request, while event handlers go through runInWroContextIfPossible, which reuses an existing
 * context or builds one from the current request and otherwise skips the work. At startup a
 * background thread fills the cache for each static resource.
 */
package de.braretix.web.design;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.admin.LessResourceReloadListener;
import de.braretix.onx.admin.LessResourceReloadSource;
import de.braretix.onx.common.business.events.ServerEventHandler;
import de.braretix.onx.design.business.ThemeReadDataService;
import de.braretix.onx.design.business.ThemeUpdateListener;
import de.braretix.onx.design.business.ThemeUpdateSource;
import de.braretix.onx.design.shared.model.StaticWebResource;
import de.braretix.onx.design.shared.model.Theme;
import de.braretix.onx.design.shared.model.ThemeId;
import de.braretix.onx.design.shared.model.ThemeWebResource;
import de.braretix.onx.design.shared.model.WebResource;
import de.braretix.onx.server.JcServletContextListener;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.gwtwidgets.server.spring.ServletUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import ro.isdc.wro.WroRuntimeException;
import ro.isdc.wro.cache.CacheKey;
import ro.isdc.wro.cache.CacheStrategy;
import ro.isdc.wro.cache.CacheValue;
import ro.isdc.wro.config.Context;
import ro.isdc.wro.config.factory.PropertyWroConfigurationFactory;
import ro.isdc.wro.config.jmx.WroConfiguration;
import ro.isdc.wro.http.WroFilter;
import ro.isdc.wro.manager.WroManager;
import ro.isdc.wro.manager.factory.WroManagerFactory;
import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.ResourceType;
import ro.isdc.wro.model.resource.support.change.ResourceWatcher;

@Service
@ParametersAreNonnullByDefault
public class WroCacheHandlerImpl
    implements ServerEventHandler, WebResourceHandler, ServletContextListener, ThemeCacheInitializer, ThemeUpdateListener, LessResourceReloadListener
{
  /**
   * CSS group keys with the minimize flag set, the same shape findCacheKey produces for CSS
   * resources.
   */
  public static final CacheKey JUCO_NG_LOGIN_THEME_KEY = new CacheKey("juco-ng-login-theme", ResourceType.CSS, true);

  public static final CacheKey MOBILE_KEY = new CacheKey("custom-mobile", ResourceType.CSS, true);

  public static final CacheKey ENTITY_PRINT_PREVIEW_KEY = new CacheKey("entity-print-preview", ResourceType.CSS, true);

  /**
   * Groups that are rechecked whenever theme caches are initialised or the default theme changes.
   */
  private static final ImmutableSet<CacheKey> DEFAULT_THEME_DEPENDENT_KEYS = ImmutableSet.of(MOBILE_KEY,
      JUCO_NG_LOGIN_THEME_KEY, ENTITY_PRINT_PREVIEW_KEY);

  private static final Logger LOG = LoggerFactory.getLogger(WroCacheHandlerImpl.class);

  private final WroFilter _wroFilter;

  private final WroManagerFactory _wroManagerFactory;

  private final ThemeReadDataService _themeReadService;

  private final Properties _wroProperties;

  @Autowired
  public WroCacheHandlerImpl(final WroFilter wroFilter,
      final ThemeReadDataService themeReadService,
      final @Qualifier("wroProperties") FactoryBean<Properties> wroProperties,
      final ThemeUpdateSource themeUpdateSource,
      final LessResourceReloadSource lessResourceReloadSource)
  {
    super();
    this._wroFilter = wroFilter;
    // Taken once from the filter; create() is called on it for every cache, model and watcher
    // access.
    this._wroManagerFactory = wroFilter.getWroManagerFactory();
    this._themeReadService = themeReadService;
    // FactoryBean.getObject declares a checked exception, rethrown here as IllegalStateException
    // so a failure stops bean creation.
    try {
      _wroProperties = wroProperties.getObject();
    } catch (final Exception e) {
      throw new IllegalStateException(e);
    }

    // Registers for servlet startup (cache warm-up), theme updates and LESS reloads.
    JcServletContextListener.addServletContextListener(this);
    themeUpdateSource.setUpdateListener(this);
    lessResourceReloadSource.setReloadListener(this);
  }

  @Override
  public void initThemeCache()
  {
    // Does nothing when neither an existing wro Context nor a current request is available.
    runInWroContextIfPossible(
        new WroContextHandler() {

          @Override
          public void runInWroContext()
          {
            // reset the model and refresh the cache values of all theme keys

            _wroManagerFactory.create().getModelFactory().destroy();
            checkCacheKeys(DEFAULT_THEME_DEPENDENT_KEYS);

            // refreshing each cache strategy resource
            for (final Theme theme : _themeReadService.getAvailableThemes()) {
              final CacheKey resourceCacheKey = findCacheKey(ThemeWebResource.of(theme.getId()));
              // Stores null under each available theme's key, replacing whatever that theme's
              // entry held.
              _wroManagerFactory.create().getCacheStrategy().put(resourceCacheKey, null);
            }
          }
        });
  }

  public void clearCachedResources()
  {
    // Empties the whole cache strategy, covering every group and not only theme groups; skipped
    // when no context can be built.
    runInWroContextIfPossible(() -> _wroManagerFactory.create()
            .getCacheStrategy()
            .clear());
  }

  @Override
  public void onThemeUpdated(final ThemeId themeId, final boolean isDefault)
  {
    runInWroContextIfPossible(() -> {
      final ThemeWebResource changedThemeResource = ThemeWebResource.of(themeId);
      _wroManagerFactory.create().getModelFactory().destroy();
      // Only the changed theme's own group is rechecked here; a default-theme change widens the
      // work below.
      Optional.ofNullable(this.findCacheKey(changedThemeResource))
          .ifPresent(key -> checkCacheKeys(ImmutableSet.of(key)));
      // A default-theme change also affects the dependent groups and every theme's entry, so it
      // repeats the initThemeCache steps after the recheck above.
      if (isDefault) {
        checkCacheKeys(DEFAULT_THEME_DEPENDENT_KEYS);
        for (final Theme theme : this._themeReadService.getAvailableThemes()) {
          final CacheKey resourceCacheKey = findCacheKey(ThemeWebResource.of(theme.getId()));
          this._wroManagerFactory.create().getCacheStrategy().put(resourceCacheKey, null);
        }
      }
    });
  }

  @Override
  public ImmutableMap<WebResource, String> getCurrentResourceNames(
                                                                    final Iterable<WebResource> resources, final HttpServletRequest request,
                                                                    final HttpServletResponse response)
  {
    // filter was not called yet - wro context is not set up
    initWroContext(request, response);

    // On WroRuntimeException the model is destroyed and extraction is retried once; a second
    // failure propagates, and the finally block unsets the Context after either attempt.
    try {
      return extractResources(resources, request);
    } catch (final WroRuntimeException e) {
      // recreate the model and try again
      LOG.warn("error when loading web reource names " + e.getMessage());
      _wroManagerFactory.create().getModelFactory().destroy();
      return extractResources(resources, request);
    } finally {
      Context.unset();
    }
  }

  @Nonnull
  private ImmutableMap<WebResource, String> extractResources(final Iterable<WebResource> resources,
      final HttpServletRequest request)
  {
    final ImmutableMap.Builder<WebResource, String> mapBuilder = ImmutableMap.<WebResource, String> builder();
    // Fetched once for the loop; resources without a key are left out of the returned map.
    final CacheStrategy<CacheKey, CacheValue> cacheStrategy = _wroManagerFactory.create().getCacheStrategy();
    for (WebResource r : resources) {
      final CacheKey key = findCacheKey(r);
      if (key != null) {
        final CacheValue cacheValue = cacheStrategy.get(key);
        mapBuilder.put(r, formatResourceName(key, cacheValue, request));
      }
    }
    return mapBuilder.build();
  }

  @CheckForNull
  private CacheKey findCacheKey(final WebResource r)
  {
    // CSS resources map to a CSS key with the minimize flag true; every other type maps to JS with
    // it false, e.g. a JS group "app" gives key (app, JS, false).
    return new CacheKey(r.getGroupName(),
        (r.getType() == WebResource.WebResourceType.CSS) ? ResourceType.CSS : ResourceType.JS,
        (r.getType() == WebResource.WebResourceType.CSS));
  }

  @Nonnull
  private String formatResourceName(final CacheKey key, final CacheValue cacheValue, final HttpServletRequest request)
  {
    // Example: context path "/web", group "core", hash "h1" and a CSS key give
    // "/web/assets/core__h1.css".
    return request.getContextPath() + "/assets/" + key.getGroupName() + "__" + cacheValue.getHash()
        + ((key.getType() == ResourceType.CSS) ? ".css" : ".js");
  }

  @SuppressWarnings("deprecation")
  private void checkCacheKeys(final ImmutableSet<CacheKey> cacheKeys)
  {
    runInWroContextIfPossible(
        new WroContextHandler() {

          @SuppressWarnings("hiding")
          @Override
          public void runInWroContext()
          {
            // Each key's group is checked for changes; the callback only logs changed groups and
            // ignores single-resource changes.
            final ResourceWatcher resourceWatcher = _wroManagerFactory.create().getResourceWatcher();
            for (final CacheKey k : cacheKeys) {
              resourceWatcher.check(k, new ResourceWatcher.Callback() {

                @Override
                public void onResourceChanged(@Nonnull final Resource resource) {
                  // nothing to do
                }

                @Override
                public void onGroupChanged(@Nonnull final CacheKey changedKey) {
                  LOG.info("resource group :" + changedKey.getGroupName() + " changed");
                }
              });
            }
          }
        });
  }

  private void initWroContext(final HttpServletRequest request, final HttpServletResponse response)
  {
    initWroContext(request, response, request.getServletContext(), _wroFilter.getConfiguration());
  }

  private void initWroContext(final HttpServletRequest request, final HttpServletResponse response,
      final ServletContext servletContext, final WroConfiguration wroConfiguration)
  {
    // Binds the context to the current thread, so callers pair this with Context.unset; the
    // FilterConfig exposes only the servlet context, with no name or init parameters and an empty
    // parameter-name enumeration.
    Context.set(
        Context.webContext(request, response, new FilterConfig() {

          @Override
          public String getFilterName()
          {
            return null; // NOPMD
          }

          @Override
          public String getInitParameter(final String paramName)
          {
            return null; // NOPMD
          }

          @Override
          public Enumeration<String> getInitParameterNames()
          {
            return Collections.<String> enumeration(Collections.<String> emptySet());
          }

          @Override
          public ServletContext getServletContext()
          {
            return servletContext;
          }
        }),
        wroConfiguration);
  }

  private void runInWroContextIfPossible(final WroContextHandler contextHandler)
  {
    // ServletUtils supplies the request and response bound to the current thread, which may be
    // null outside a request.
    final boolean contextSet = createWroContextIfPossible(ServletUtils.getRequest(), ServletUtils.getResponse());
    if (contextSet) {
      contextHandler.runInWroContext();
      // The unset runs after the handler whether this call created the context or found it already
      // set.
      Context.unset();
    }
  }

  private boolean createWroContextIfPossible(@Nullable final HttpServletRequest request,
      @Nullable final HttpServletResponse response)
  {
    // An existing context wins even if a request is also present; without both a request and a
    // response nothing is set and false is returned.
    if (Context.isContextSet()) {
      // context is already initialized
      return true;
    } else if (request != null && response != null) {
      initWroContext(request, response);
      return true;
    } else {
      // webcontext update cannot be done, request is not provided
      return false;
    }
  }

  @Override
  public void contextDestroyed(final ServletContextEvent event)
  {
    // do nothing
  }

  @Override
  public void contextInitialized(final ServletContextEvent event)
  {
    // The warm-up runs with DummyHttpServletRequest and DummHttpServletResponse objects and the
    // event's servlet context, because no HTTP request exists at startup.
    final Runnable warmupRunnable = () -> warmUpCache(new DummyHttpServletRequest(),
        new DummHttpServletResponse(), event.getServletContext());

    // A separate thread keeps contextInitialized from waiting on the warm-up; its errors are
    // logged there and not thrown to the container.
    new Thread(warmupRunnable, "WroCacheInitializer").start();
  }

  private void warmUpCache(final HttpServletRequest request, final HttpServletResponse response,
      final ServletContext servletContext)
  {
    final StopWatch stopWatch = new StopWatch("web resources warmup");
    try {
      LOG.info("start prewarming web resources cache");
      // The configuration is built from _wroProperties, not taken from the filter configuration
      // used for request contexts.
      initWroContext(request, response, servletContext, new PropertyWroConfigurationFactory(_wroProperties).create());
      final CacheStrategy<CacheKey, CacheValue> cacheStrategy = _wroManagerFactory.create().getCacheStrategy();
      // Fetching each static resource's group fills the cache ahead of requests, and each fetch is
      // timed as a StopWatch task named after the group.
      for (final WebResource resource : StaticWebResource.values()) {
        final CacheKey key = findCacheKey(resource);
        if (key != null) {
          stopWatch.start(resource.getGroupName());
          cacheStrategy.get(key);
          stopWatch.stop();
        }
      }
      Context.unset();
      LOG.info("done with cache warming");
    } catch (final RuntimeException e) {
      LOG.error("exception during cache warm up", e);
    } finally {
      LOG.info(stopWatch.prettyPrint());
    }
  }

  /**
   * Work that must run while a wro Context is bound, passed to runInWroContextIfPossible.
   */
  private interface WroContextHandler
  {
    void runInWroContext();
  }
}
