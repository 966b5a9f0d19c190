/*
 * Builds the view model for the login-ng pages. It resolves the request's language and asks the
 * WebResourceHandler for the current names of the stylesheet, the libraries bundle and the
 * login-ng scripts. These become ordered, de-duplicated script and CSS URL sets, stored alongside
 * site settings and a JSON config. The script list always starts with a translation-loading URL.
 * In dev mode the login-ng bundles are replaced by script URLs cut out of a local index.html
 * between build markers and prefixed with a dev server base. loginNgPage either redirects to the
 * new login page or renders the login_ng_page view from that model.
 */
package de.braretix.onx.server.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ellebex.toro.admin.shared.server.superoperty.Settings;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.common.rest.JucoObjectMapper;
import de.braretix.onx.design.shared.model.StaticWebResource;
import de.braretix.onx.design.shared.model.WebResource;
import de.braretix.onx.server.JucoNgService;
import de.braretix.onx.server.LoginPageVisibilityService;
import de.braretix.onx.server.model.JucoNgConfig;
import de.braretix.onx.server.model.LoginNgPage;
import de.braretix.web.design.WebResourceHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Default implementation for service methods for juco-ng.
 */
@Service
@ParametersAreNonnullByDefault
public class JucoNgServiceImpl implements JucoNgService {
	private static final Logger LOG = LoggerFactory.getLogger(JucoNgServiceImpl.class);

	/**
	 * Pulls the URL out of one script tag. The group is greedy, so it runs to the last double
	 * quote in the line: <script src="scripts/app.js"></script> gives scripts/app.js.
	 */
	private static final Pattern JUCO_NG_SCRIPT_URL_PATTERN = Pattern.compile(".*src=\"(.*)\".*");

	private static final String CUSTOMER_JAVASCRIPT_FILE = "customLoginPages.js";

	/**
	 * Maps each dev-mode resource to the file name that labels its build block in the dev
	 * index.html; find looks for that name followed by " -->".
	 */
	private static final ImmutableListMultimap<WebResource, String> DEV_SCRIPTS = ImmutableListMultimap.of(
			StaticWebResource.LOGIN_NG_BASE_JS, "login-ng-base.js",
			StaticWebResource.LOGIN_NG_JS, "login-ng.js");

	@Value("${loginNg.devMode.enabled}")
	private boolean _loginNgDevModeEnabled;

	@Value("${loginNg.devMode.indexHtmlLocation}")
	private String _loginNgDevModeIndexHtmlLocation;
	/**
	 * Prefix put before every dev script URL. When it is empty, extractResources yields nothing
	 * and dev mode adds only the livereload URL.
	 */
	@Value("${loginNg.devMode.serverBase}")
	private String _loginNgDevModeServerBase;
	@Value("${loginNg.devMode.livereloadUrl}")
	private String _loginNgDevModeLivereloadUrl;

	/**
	 * Joined directly to the bundle file name, so it needs its own trailing separator: "/libs/"
	 * gives "/libs/just-client-libs.bundle.css".
	 */
	@Value("${just.client.libs.path}")
	private String _justClientLibsPath;

	@Autowired
	private Settings _settings;

	@Autowired
	private WebResourceHandler _webResourceHandler;

	@Autowired
	private LoginPageVisibilityService _loginPageVisibilityService;

	@Autowired
	private JucoObjectMapper _objectMapper;

	@Autowired
	private LocaleResolver _localeResolver;

	@Value("${justconnect.version}")
	private String _platformVersion;

	@SuppressWarnings("boxing")
	@Nonnull
	private Stream<String> livereloadTag(@Nullable String liveReload) {
		return Strings.isNullOrEmpty(liveReload) ?
				Stream.empty() : Stream.of(liveReload);
	}

	/**
	 * Creates a URL to load translations for juco-ng from the backend.
	 *
	 * @param request the actual request
	 * @param locale locale to be used
	 * @param i18nNamespaces namespaces to be loaded
	 * @return created URL
	 */
	@Nonnull
	private String createJucoNgI18NextResource(HttpServletRequest request, String locale, String i18nNamespaces) {
		// The requested language comes first and the default second, empty codes are filtered and
		// the set drops a repeat. Locale "de" with default "en" gives lng=de+en, while "en" with
		// default "en" gives lng=en.
		ImmutableSet<String> languagesToLoadSet = Stream.of(locale, _settings.defaultLanguage())
				.filter(l -> l.length() > 0).collect(ImmutableSet.toImmutableSet());
		String languagesToLoad = Joiner.on('+').skipNulls().join(languagesToLoadSet);
		return request.getContextPath() + "/api/v1/i18n/translation/jucoNgI18n.js?ns=" + i18nNamespaces
				+ "&mergeNamespace=true&lng=" + languagesToLoad;
	}

	@Nonnull
	private Stream<String> extractResources(WebResource resource, @Nullable String serverBase, @Nullable String jucoNgIndexHtml) {
		if (Strings.isNullOrEmpty(serverBase)) {
			return Stream.empty();
		}

		return DEV_SCRIPTS.get(resource).stream().flatMap(fileName -> {
			String scriptsString = find(jucoNgIndexHtml, fileName);

			if (scriptsString == null) {
				return Stream.empty();
			}

			// Commented-out tags inside the block are removed before splitting, so they never
			// yield URLs.
			String scriptsStringWithoutComments = scriptsString.replaceAll("(?s)<!--.*?-->", "");

			// Tags are expected on separate indented lines: a run of two or more whitespace
			// characters splits them, while a single space inside a tag keeps it whole.
			Iterable<String> scripts = Splitter.on(Pattern.compile("\\s{2,}"))
					.trimResults()
					.omitEmptyStrings()
					.split(scriptsStringWithoutComments);

			return StreamSupport.stream(scripts.spliterator(), false).map(input -> {
				Matcher perScriptMatcher = JUCO_NG_SCRIPT_URL_PATTERN.matcher(input);
				if (!perScriptMatcher.matches()) {
					return null;
				}

				// No separator is inserted, so base "dev/" and "scripts/app.js" give
				// "dev/scripts/app.js".
				return (serverBase + perScriptMatcher.group(1));
			});
		});
	}

	@CheckForNull
	@SuppressWarnings("boxing")
	private static String find(@Nullable String jucoNgIndexHtml, String filename) {
		if (Strings.isNullOrEmpty(jucoNgIndexHtml) || Strings.isNullOrEmpty(filename)) {
			return null;
		}

		final String startPattern = filename + " -->";
		int start = jucoNgIndexHtml.indexOf(startPattern);
		int beginIndex = start + startPattern.length();

		// indexOf gives -1 for a missing marker, which this check rejects. It also rejects a
		// marker that ends the document, where the block would be empty.
		if (start <= 0 || beginIndex >= jucoNgIndexHtml.length()) {
			return null;
		}

		// Searching from beginIndex ties the end marker to this block rather than to an earlier
		// one.
		int end = jucoNgIndexHtml.indexOf("<!-- endbuild -->", beginIndex);

		if (end <= 0) {
			return jucoNgIndexHtml.substring(beginIndex);
		} else {
			return jucoNgIndexHtml.substring(beginIndex, end);
		}
	}

	@CheckForNull
	private String loadIndexHtml(@Nullable String indexHtml) {
		if (indexHtml == null) {
			return null;
		}

		final File indexHtmlFile = new File(indexHtml);

		// Get text from file
		try {
			return Files.asCharSource(indexHtmlFile, Charsets.UTF_8)
					.read();
		} catch (final IOException e) {
			LOG.error("Unable to load index.html file at location: \"" + indexHtmlFile.getAbsolutePath() + "\"");
			return null;
		}
	}

	@Override
	public ImmutableSet<String> createJucoNgJavascriptResources(HttpServletRequest request, String locale, Map<WebResource, String> resourceMap) {
		final ArrayList<String> resources = getCommonResources(request, locale, resourceMap,
				"juco-ng-custom+juco-ng-default+juco-ng-dev+profile-custom+profile-attributes-default");
		// This adds the libraries bundle a second time; the set keeps it only at its first
		// position.
		resources.addAll(resourceMap.values());
		return resources.stream()
				.filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
	}

	@Override
	public ImmutableSet<String> createLoginNgJavascriptResources(HttpServletRequest request, String locale,
			Map<WebResource, String> resourceMap) {
		final ArrayList<String> resources = getCommonResources(request, locale, resourceMap,
				"login-ng-custom+login-ng-default+login-ng-dev");
		// In dev mode the login-ng bundles from resourceMap are not added; the per-file URLs read
		// from the dev index.html take their place.
		if (_loginNgDevModeEnabled) {
			final String jucoNgIndexHtml = loadIndexHtml(_loginNgDevModeIndexHtmlLocation);

			// Only resources both present in resourceMap and listed in DEV_SCRIPTS are expanded,
			// so a login-ng entry the handler did not return gets no dev scripts.
			final Stream<String> devScripts = Sets.intersection(resourceMap.keySet(), DEV_SCRIPTS.keySet()).stream()
					.flatMap(webResource -> extractResources(webResource, _loginNgDevModeServerBase, jucoNgIndexHtml));

			// lines without a script URL map to null and must not reach the immutable set
			resources.addAll(Stream.concat(devScripts, livereloadTag(_loginNgDevModeLivereloadUrl))
					.filter(Objects::nonNull)
					.collect(ImmutableSet.toImmutableSet()));
		} else {
			// the map also holds the page's CSS, which cssFiles lists
			resources.addAll(Maps.filterKeys(resourceMap, resource -> resource.getType() == WebResource.WebResourceType.JS)
					.values());
		}

		return resources.stream()
				.filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
	}

	@Nonnull
	private ArrayList<String> getCommonResources(HttpServletRequest request, String locale,
			Map<WebResource, String> resourceMap, String i18nNamespaces) {
		final ArrayList<String> result = new ArrayList<>();

		result.add(createJucoNgI18NextResource(request, locale, i18nNamespaces));
		result.add(resourceMap.get(StaticWebResource.LIBRARIES_JS));
		return result;
	}

	@Override
	public ImmutableSet<String> createLoginNgCssResources(Map<WebResource, String> resourceMap) {
		final ArrayList<String> result = new ArrayList<>();
		if (this._justClientLibsPath != null) {
			result.add(this._justClientLibsPath + "just-client-libs.bundle.css");
		}
		result.add(resourceMap.get(StaticWebResource.JUCO_NG_LOGIN_CSS));
		return result.stream()
				.filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
	}

	@Override
	public ImmutableMap<String, Object> getLoginNgResources(HttpServletRequest request,
			HttpServletResponse response, StaticWebResource cssResource,
			AuthorizationCheckContext authCtx) {
		// Builds the model without the page-specific entries that loginNgPage adds.
		return loginNgResources(request, response, cssResource, authCtx).build();
	}

	@Nonnull
	private String loadCustomerJavaScript() {
		try {
			final URL url;
			try {
				// Guava's getResource throws IllegalArgumentException for a missing resource
				// instead of returning null.
				url = Resources.getResource(CUSTOMER_JAVASCRIPT_FILE);
			} catch (IllegalArgumentException e) {
				// No customer JavaScript was added.
				return "";
			}
			return Resources.toString(url, Charsets.UTF_8);
		} catch (IOException e) {
			LOG.error("Cold not load customer specific JavaScript for not logged in pages", e);
			return "";
		}
	}

	@Nonnull
	private JucoNgConfig getJucoNgConfig(HttpServletRequest request, AuthorizationCheckContext authCtx) {
		return new JucoNgConfig(request.getServletContext().getContextPath(),
				_loginPageVisibilityService.getLoginPageConfig(authCtx), loadCustomerJavaScript());
	}

	@Nonnull
	private String getJucoNgConfigJson(HttpServletRequest request, AuthorizationCheckContext authCtx) {
		try {
			return _objectMapper.writeValueAsString(getJucoNgConfig(request, authCtx));
		} catch (JsonProcessingException e) {
			LOG.error("Error creating JSON for loginConfig", e);
			// Falling back to an empty object keeps the config entry valid JSON for the page.
			return "{}";
		}
	}

	@Nonnull
	private ImmutableMap.Builder<String, Object> loginNgResources(HttpServletRequest request,
			HttpServletResponse response, WebResource cssResource,
			AuthorizationCheckContext authCtx) {
		// Only the language part of the resolved locale is used, e.g. "de" for German (Germany).
		// It feeds both the translation URL and the "locale" entry.
		final String locale = _localeResolver.resolveLocale(request).getLanguage();
		final ImmutableMap.Builder<String, Object> model = ImmutableMap.builder();
		// The script and CSS lists read only from this map, so a resource left out of this set
		// never reaches the page.
		final ImmutableMap<WebResource, String> resourceMap = _webResourceHandler.getCurrentResourceNames(
				ImmutableSet.of(cssResource,
						StaticWebResource.LIBRARIES_JS,
						StaticWebResource.LOGIN_NG_BASE_JS,
						StaticWebResource.LOGIN_NG_JS), request, response);

		model.put("scriptFiles", createLoginNgJavascriptResources(request, locale, resourceMap));
		model.put("cssFiles", createLoginNgCssResources(resourceMap));

		model.put("favIconUrl", _settings.getFavIconUrl());
		model.put("favIconImageType", _settings.getFavIconImageType());
		model.put("contextPath", request.getContextPath());
		model.put("titleSuffix", _settings.getDefaultSiteTitle());
		model.put("locale", locale);
		model.put("config", getJucoNgConfigJson(request, authCtx));
		model.put("platformVersion", _platformVersion);
		return model;
	}

	@Override
	public ModelAndView loginNgPage(LoginNgPage page, Map<String, String> params, HttpServletRequest request,
			HttpServletResponse response, AuthorizationCheckContext authCtx) throws IOException {
		if (_settings.isNewLoginPageEnabled()) {
			// The redirect commits the response, so null is returned and no view is rendered.
			response.sendRedirect(page.getNewLoginPageUrl(params));
			return null;
		} else {
			final ImmutableMap.Builder<String, Object> map = loginNgResources(request, response,
					StaticWebResource.JUCO_NG_LOGIN_CSS, authCtx);
			map.put("page", page.getPage());
			map.put("params", params);
			return new ModelAndView("login_ng_page", map.build());
		}
	}
}
