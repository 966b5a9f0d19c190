/*
 * Builds the main HTML shell page of the web client as a Spring MVC controller, or sends the
 * visitor to a login, terms or redirect step instead. handleRequest runs in a fixed order: it
 * stores the response for gwt-sl, records the react-mode cookie, handles logout, and applies the
 * user's language. It then routes unauthenticated visitors and enforces terms acceptance. Only
 * then does it fill the "just" template model: a StartConfiguration, resolved CSS and script
 * lists, serialized context JSON, feature toggles and theme colours. The script list comes from
 * getScriptFiles and createScriptIncludes, which filter the injected bundle URLs by configuration,
 * the user's available apps and the react-mode cookie.
 */
package com.ellebex.toro.server.resource;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;
import com.ellebex.toro.common.shared.i18n.BasicMessages;
import com.ellebex.toro.server.UrlBuilder;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;

import de.braretix.context.api.business.ContextThemeService;
import de.braretix.context.api.business.JustContextService;
import de.braretix.context.api.model.ContextTheme;
import de.braretix.context.api.model.JustContext;
import de.braretix.onx.appswitcher.business.AppConfigService;
import de.braretix.onx.appswitcher.shared.model.AppId;
import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.FrontendLoginService;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.business.I18nService;
import de.braretix.onx.common.business.ServerUrlUtil;
import de.braretix.onx.common.business.configfile.ConfigService;
import de.braretix.onx.common.presentation.shared.config.BooleanStartConfigurationField;
import de.braretix.onx.common.presentation.shared.config.OptionalEntityIdStartConfigurationField;
import de.braretix.onx.common.presentation.shared.config.StringStartConfigurationField;
import de.braretix.onx.common.rest.JucoObjectMapper;
import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.container.business.EntityService;
import de.braretix.onx.design.business.ThemeService;
import de.braretix.onx.design.shared.model.StaticWebResource;
import de.braretix.onx.design.shared.model.Theme;
import de.braretix.onx.design.shared.model.ThemeAttribute;
import de.braretix.onx.design.shared.model.ThemeAttributeType;
import de.braretix.onx.design.shared.model.ThemeWebResource;
import de.braretix.onx.design.shared.model.WebResource;
import de.braretix.onx.message.model.ChatUserGroupMode;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.security.SecurityUtils;
import de.braretix.onx.server.JucoNgService;
import de.braretix.onx.server.i18n.I18nServlet;
import de.braretix.onx.tenant.business.TenantService;
import de.braretix.web.design.WebResourceHandler;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.gwtwidgets.server.spring.ServletUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class HtmlScaffoldServlet implements Controller, InitializingBean {

  private static final Logger LOG = LoggerFactory.getLogger(HtmlScaffoldServlet.class);

  private final static String SERVLET_PATH = "html";

  /**
   * Classpath resource name that loadCustomerJavaScript reads again on every page request.
   */
  private static final String CUSTOMER_JAVASCRIPT_FILE = "custom.js";

  /**
   * Placed into the redirect_to_adfs template model when isAdfsEnabled holds for an
   * unauthenticated visitor.
   */
  private final static String JUST_AUTHENTICATION_URL = "/authentication/adfs/authenticate";

  /**
   * Compile-time default for _holmesAnalyticsUri, used when the property is not configured.
   */
  private static final String HOLMES_ANALYTICS_URI = "/holmes/analytics.js";

  /**
   * Serves both as the query parameter name and as the cookie name. The parameter accepts the
   * short forms "dev" and "prod", but the cookie always stores the full words below.
   */
  private final String REACT_MODE = "react-mode";
  private final String REACT_DEV = "development";
  private final String REACT_PROD = "production";

  /**
   * Sent to the client as PLATFORM_VERSION in the start configuration.
   */
  private String _version;
  /**
   * Sent to the client as IMAGE_SERVER_URL in the start configuration.
   */
  private String _imageServerUrl;
  private Settings _settings;

  @Autowired
  private I18nService _i18nService;

  @Autowired
  private EntityService _entityService;

  @Autowired
  private ServerUrlUtil _serverUrlUtil;

  @Autowired
  private SessionAuthorizationContextProvider _authorizationContextProvider;

  @Autowired
  private I18nServlet _i18nServlet;

  @Autowired
  private PersonService _personService;

  @Autowired
  private FrontendLoginService _loginService;

  @Autowired
  private WebResourceHandler _webResourceHandler;

  @Autowired
  private JucoNgService _jucoNgService;

  @Autowired
  private ThemeService _themeService;

  @Autowired
  private LocaleResolver _localeResolver;

  /**
   * Concatenated with bundle file names without a separator, so a value of /libs/ yields
   * /libs/just-client-libs.bundle.js. A blank value drops the client-libs script but not the
   * client-libs CSS.
   */
  @Value("${just.client.libs.path}")
  private String _justClientLibsPath;

  @Value("${just-drive.app.url}")
  private String _driveAppUrl;

  @Value("${just-tasks.app.url}")
  private String _tasksAppUrl;

  @Value("${just.client.components.lib.url}")
  private String _justClientComponentsLib;

  @Value("${just-context.libs.url}")
  private String _justContextLib;

  @Value("${just-entity.app.url}")
  private String _entityAppUrl;

  @Value("${just-search.libs.url}")
  private String _justSearchLib;

  /**
   * The text after the colon is the default when the property is absent. Setting the property to
   * an empty string removes the bundle, because createScriptIncludes skips blank URLs.
   */
  @Value("${just-notification.libs.url:/notification/bundles/notification.bundle.js}")
  private String _justNotificationLib;

  @Value("${just-people.app.url:/people/bundles/people.bundle.js}")
  private String _peopleAppUrl;

  @Value("${just-news.app.url:/news/bundles/news.bundle.js}")
  private String _newsAppUrl;

  @Value("${just-snowball.app.url:/snowball/bundles/snowball.bundle.js}")
  private String _newSnowballAppUrl;

  @Value("${just-wiki.app.url:/wiki/bundles/wiki.bundle.js}")
  private String _wikiAppUrl;

  @Value("${just-chat.app.url:/chat/bundles/chat.bundle.js}")
  private String _chatAppUrl;

  @Value("${just-admin.app.url:/admin/bundles/admin.bundle.js}")
  private String _adminAppUrl;

  @Value("${just-connect.app.url:/connect/scripts/connect.js}")
  private String _connectAppUrl;

  @Value("${just-connect.libs.url:/connect/scripts/connect-libs.js}")
  private String _connectLibsUrl;

  @Value("${just-connect.css.url:/connect/styles/connect.css}")
  private String _connectCssUrl;

  /**
   * Same rule as the defaults above: the compile-time constant is used when the property is
   * missing.
   */
  @Value("${just-holmes.analytics.url:" + HOLMES_ANALYTICS_URI + "}")
  private String _holmesAnalyticsUri;

  @Autowired
  private JustContextService _justContextService;

  @Autowired
  private ContextThemeService _contextThemeService;

  @Autowired
  private JucoObjectMapper _jucoObjectMapper;

  @Autowired
  private AppConfigService _appConfigService;

  @Autowired
  private TenantService _tenantService;

  @Autowired
  private ConfigService _configService;

  @Required
  public void setVersion(String version) {
    this._version = version;
  }

  @Required
  public void setImageServerUrl(String imageServerUrl) {
    this._imageServerUrl = imageServerUrl;
  }

  @Required
  public void setSettings(Settings settings) {
    this._settings = settings;
  }

  /**
   * Both flags are copied unchanged into every shell page model as collectRequests and
   * profileRequests.
   */
  private boolean _collectRequests = true;
  private boolean _profileRequests = false;

  public void setCollectRequests(boolean collectRequests) {
    this._collectRequests = collectRequests;
  }

  public void setProfileRequests(boolean profileRequests) {
    this._profileRequests = profileRequests;
  }

  @Override
  public void afterPropertiesSet() {
    // Runs once, after all injection, and writes into UrlBuilder's static state, so the port
    // applies to every UrlBuilder user in the process.
    UrlBuilder.setProxyPort(_serverUrlUtil.getSystemPort());
  }

  /**
   * It retrieves the content of custom JS file - customer specific JavaScript.
   *
   * @return the file content, or an empty string if the file is missing or unreadable
   */
  @Nonnull
  private String loadCustomerJavaScript() {
    // Guava's getResource throws IllegalArgumentException when the resource is absent, which is
    // treated as "no customer script" without logging. Read failures are logged, and both cases
    // yield an empty string.
    try {
      final URL url;
      try {
        url = Resources.getResource(CUSTOMER_JAVASCRIPT_FILE);
      } catch (IllegalArgumentException e) {
        return StringUtils.EMPTY;
      }
      return Resources.toString(url, Charsets.UTF_8);
    } catch (IOException e) {
      LOG.error("Cold not load customer specific JavaScript", e);
    }
    return StringUtils.EMPTY;
  }

  /**
   * Returning null after a sendRedirect tells Spring MVC that the response is already complete and
   * no view should be rendered.
   */
  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
      throws IOException, TemplateException, JSONException {

    // gwt-sl 1.3 reads the request from Spring's RequestContextHolder; its setRequest only throws
    ServletUtils.setResponse(response);

    // Unrecognised values leave any existing cookie untouched. The new cookie only reaches the
    // browser, while createScriptIncludes reads the request's cookie. So ?react-mode=dev on a
    // first visit still loads the production bundle, and the dev bundle follows from the next
    // request.
    var reactModeParam = request.getParameter(REACT_MODE);
    if (StringUtils.isNotBlank(reactModeParam)) {
      var reactModeDev = (reactModeParam.equals("dev") || reactModeParam.equals(REACT_DEV));
      var reactModeProd = (reactModeParam.equals("prod") || reactModeParam.equals(REACT_PROD));
      if (reactModeDev) {
        response.addCookie(new Cookie(REACT_MODE, REACT_DEV));
      } else if (reactModeProd) {
        response.addCookie(new Cookie(REACT_MODE, REACT_PROD));
      }
    }

    // Any non-blank value logs out. redirect then honours a token parameter in the same request.
    if (StringUtils.isNotBlank(request.getParameter("logout"))) {
      _loginService.logout(request, response);
      return redirect(request, response);
    }

    // Optional.map turns a null person from getPersonById into an empty Optional. A missing user
    // id and an unknown person therefore both skip the locale update.
    final Optional<DBPerson> currentUser =
        Optional.ofNullable(SecurityUtils.getUserIdOrNull()) //
            .map(userId -> _personService.getPersonById(userId) //
            );
    if (currentUser.map(DBPerson::getLanguageId).isPresent()) {
      // parseLocaleString turns a language id such as "de_DE" into that Locale. This runs before
      // the authentication check, so the login page is also affected.
      _localeResolver.setLocale(request, response,
          org.springframework.util.StringUtils.parseLocaleString(currentUser.get().getLanguageId()));
    }
    final AuthorizationCheckContext checkCtx =
        _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser();

    // Precedence among the three settings: the external authentication redirect wins over the new
    // login page, which wins over the built-in login_page template.
    if (!checkCtx.isAuthenticatedUser()) {
      if (_settings.isAdfsEnabled()) {
        return redirectToAdfs(request, response);
      } else if (_settings.isNewLoginPageEnabled()) {
        response.sendRedirect("/toro/login");
        return null;
      } else {
        return new ModelAndView("login_page", _loginService.getLoginPageModel(request, response,
            StaticWebResource.JUCO_NG_LOGIN_CSS, checkCtx));
      }
    }
    // From here on the visitor is authenticated, so userId and locale come from the authorization
    // context rather than the earlier person lookup.
    final AuthorizationContext authCtx = checkCtx.asAuthorizationContext();
    final PersonId userId = authCtx.getUserId();
    final String locale = authCtx.getLocale();

    final BasicConstants basicConst =
        _i18nService.createProxy(BasicConstants.class, locale);
    // The default theme feeds three consumers: the terms page colours, the theme CSS resource and
    // the app colour configuration.
    final Theme defaultTheme = _themeService.getDefaultTheme();

    final Map<String, Object> model = Maps.newHashMap();

    if (_settings.isTermsAcceptanceRequired()) {

      final String loginCode = request.getParameter("acceptTerms");
      // A successful acceptance redirects away. A RuntimeException is swallowed, so the flow falls
      // through to the check below and shows the terms page again.
      if (StringUtils.isNotBlank(loginCode)) {
        try {
          _personService.acceptTerms(userId, loginCode);
          return redirect(request, response);
        } catch (RuntimeException ignored) {
        }
      }

      final DBPerson user = _personService.getPersonById(userId);
      // A null person skips the terms gate entirely and the shell page is rendered.
      if (user != null && !Boolean.TRUE.equals(user.getTermsAccepted())) {
        // User needs to accept terms
        return renderAcceptTermsPage(request, response, userId, basicConst, defaultTheme);
      }
    }

    final BasicMessages basicMsg =
        _i18nService.createProxy(BasicMessages.class, locale);

    // The model keeps a reference to startConfig, so every set() call below still reaches the
    // template.
    final StartConfiguration startConfig = new StartConfiguration();
    model.put("startConfig", startConfig);

    startConfig.set(StringStartConfigurationField.IMAGE_SERVER_URL, _imageServerUrl);

    model.put("loadingApplicationXPleaseWait",
        basicMsg.loadingApplicationXPleaseWait(_settings.getDefaultSiteTitle()));
    model.put("htmlLoadingTextHint", basicConst.htmlLoadingTextHint());
    model.put("staticResourcePrefix", _serverUrlUtil.getStaticResourcePrefix());
    model.put("dynamicResourcePrefix", _serverUrlUtil.getDynamicResourcePrefix());
    model.put("defaultTitle", _settings.getDefaultSiteTitle());
    startConfig.set(StringStartConfigurationField.PAGE_TITLE_SUFFIX, _settings.getDefaultSiteTitle());
    // Uses Guava's Optional, not java.util.Optional, because that is the type this field expects.
    startConfig.set(OptionalEntityIdStartConfigurationField.DOMAIN_ENTITY_ID,
        com.google.common.base.Optional.absent());
    model.put("locale", locale);
    model.put("hide", basicConst.hide());
    model.put("nocacheSuffix", "");
    startConfig.set(StringStartConfigurationField.PLATFORM_VERSION, _version);
    startConfig.set(BooleanStartConfigurationField.USER_MAY_CHAT, authCtx.may(StaticAction.CONNECT_USE));
    startConfig.set(BooleanStartConfigurationField.CHAT_OPTICON_ENABLED, _settings.isChatOpticonEnabled());
    startConfig.set(BooleanStartConfigurationField.PASSWORD_RESET_ENABLED, _settings.isPasswordResetEnabled());
    startConfig.set(BooleanStartConfigurationField.ACTIVATION_VIA_OPT_IN_ENABLED,
        _settings.isActivationViaOptInEnabled());
    startConfig.set(BooleanStartConfigurationField.SEARCH_RESULT_VOTING_ENABLED, _settings.isSearchResultVotingEnabled());
    startConfig.set(StringStartConfigurationField.LEARN_TO_RANK, _settings.getLearnToRank());
    startConfig.set(StringStartConfigurationField.DURATION_ENTITY_TYPES, _settings.getDurationEntityTypes());
    model.put("collectRequests", _collectRequests);
    model.put("profileRequests", _profileRequests);
    model.put("favIconUrl", _settings.getFavIconUrl());
    model.put("favIconImageType", _settings.getFavIconImageType());
    model.put("i18nParams", getI18nParams(request, locale));

    // Both CSS resources are resolved in one call. Each file name is then read back from the
    // returned map by its resource key.
    final ThemeWebResource defaultThemeResource =
        ThemeWebResource.of(defaultTheme.getId());
    final ImmutableSet.Builder<WebResource> cssResources = ImmutableSet.builder();
    cssResources.add(StaticWebResource.JUCO_MAIN_CSS, //
        defaultThemeResource);
    final ImmutableMap<WebResource, String> cssResourceMap = _webResourceHandler
        .getCurrentResourceNames(cssResources.build(), request, response);

    final String mainCss = cssResourceMap.get(StaticWebResource.JUCO_MAIN_CSS);
    model.put("jucoDesignResource", mainCss);
    model.put("defaultThemeResource", defaultThemeResource);
    model.put("defaultThemeResourceUri", cssResourceMap.get(defaultThemeResource));

    // ImmutableSet keeps insertion order, so the client-libs CSS is always emitted before the
    // optional connect CSS.
    final ImmutableSet.Builder<String> cssFiles = ImmutableSet.<String>builder() //
        .add(_justClientLibsPath + "just-client-libs.bundle.css");
    // _settings.isChatOpticonEnabled() means chat.app and Connect do not coexist, if true then there is no need to load Connect css
    if (!_settings.isChatOpticonEnabled()) {
      cssFiles.add(_connectCssUrl);
    }

    model.put("cssFiles", cssFiles.build());

    // The context is used twice: serialized to JSON for the page and passed to getAppColors for
    // its available apps.
    final JustContext justContext = _justContextService.getContext(authCtx);
    model.put("justContext", _jucoObjectMapper.writeValueAsString(justContext));

    final ImmutableSet<String> scriptFiles = getScriptFiles(request, response, authCtx, locale);
    model.put("scriptFiles", scriptFiles);

    model.put("contextPath", request.getContextPath());
    // Re-read from the classpath on every request, with no caching.
    startConfig.set(StringStartConfigurationField.CUSTOMER_JAVA_SCRIPT, loadCustomerJavaScript());
    model.put("holmesAnalyticsURI", _holmesAnalyticsUri);
    putEnabledFeatureToggles(model);
    final ContextTheme contextTheme = getAppColors(justContext, defaultTheme);
    model.put("appColorsConfig", _jucoObjectMapper.writeValueAsString(contextTheme));
    // Only this final page and the terms page go through render, which adds the no-store caching
    // headers.
    return render(request, response, "just", model);
  }

  /**
   * Only LIBRARIES_JS is resolved here. That resource map is handed to createScriptIncludes, which
   * passes it on to the JucoNg service.
   */
  @Nonnull
  private ImmutableSet<String> getScriptFiles(HttpServletRequest request, HttpServletResponse response,
                                 AuthorizationContext authCtx, String locale) {
    final ImmutableSet<WebResource> jsResources = ImmutableSet.of(StaticWebResource.LIBRARIES_JS);
    final ImmutableMap<WebResource, String> jsResourceMap = _webResourceHandler
        .getCurrentResourceNames(jsResources, request, response);
    return createScriptIncludes(request, locale, jsResourceMap, authCtx);
  }

  /**
   * Does not send an HTTP redirect; it renders the redirect_to_adfs template. Guava's
   * ImmutableMap.of throws NullPointerException on null values, so the favicon settings and the
   * resolved login CSS name must be non-null.
   */
  private ModelAndView redirectToAdfs(HttpServletRequest request,
      HttpServletResponse response) {

    final ImmutableSet<WebResource> loginPageCssResources =
        ImmutableSet.of(StaticWebResource.JUCO_NG_LOGIN_CSS);
    final ImmutableMap<WebResource, String> resourceMap = _webResourceHandler
        .getCurrentResourceNames(loginPageCssResources, request, response);
    final String styleResource =
        resourceMap.get(StaticWebResource.JUCO_NG_LOGIN_CSS);
    return new ModelAndView("redirect_to_adfs", ImmutableMap.of(
        "justAuthenticationURL", JUST_AUTHENTICATION_URL, //
        "favIconUrl", _settings.getFavIconUrl(),
        "favIconImageType", _settings.getFavIconImageType(),
        "styleResource", styleResource));
  }

  /**
   * Returns null after a redirect when the new login page is on; otherwise it returns the rendered
   * terms view. Each call generates a fresh login code, which handleRequest accepts back through
   * the acceptTerms parameter.
   */
  @CheckForNull
  private ModelAndView renderAcceptTermsPage(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, //
                                             @Nonnull PersonId userId, //
                                             @Nonnull BasicConstants basicConst, //
                                             @Nonnull Theme defaultTheme)
      throws IOException, UnsupportedEncodingException, TemplateException {

    if (_settings.isNewLoginPageEnabled()) {
      response.sendRedirect("/account/acceptTerms/" + _personService.generateLoginCode(userId));
      return null;
    }

    final Map<String, Object> termsNotAcceptedModel = Maps.newHashMap();
    termsNotAcceptedModel.put("loginCode", _personService.generateLoginCode(userId));
    termsNotAcceptedModel.put("legalAgreementHeader", basicConst.legalAgreementHeader());
    termsNotAcceptedModel.put("legalAgreementText", basicConst.legalAgreementText());
    termsNotAcceptedModel.put("confirm", basicConst.confirm());
    termsNotAcceptedModel.put("decline", basicConst.decline());
    termsNotAcceptedModel.put("favIconUrl", _settings.getFavIconUrl());
    termsNotAcceptedModel.put("favIconImageType", _settings.getFavIconImageType());

    // theming
    addThemeAttribute(termsNotAcceptedModel, "backgroundGradientStartColor", defaultTheme,
        ThemeAttributeType.NG_LOGIN_PAGE_BACKGROUND_GRADIENT_START_COLOR);
    addThemeAttribute(termsNotAcceptedModel, "backgroundGradientEndColor", defaultTheme,
        ThemeAttributeType.NG_LOGIN_PAGE_BACKGROUND_GRADIENT_END_COLOR);
    addThemeAttribute(termsNotAcceptedModel, "textColor", defaultTheme,
        ThemeAttributeType.NG_LOGIN_TEXT_COLOR);
    addThemeAttribute(termsNotAcceptedModel, "linkColor", defaultTheme,
        ThemeAttributeType.NG_LOGIN_LINK_COLOR);
    addThemeAttribute(termsNotAcceptedModel, "buttonTextColor", defaultTheme,
        ThemeAttributeType.NG_LOGIN_BUTTON_TEXT_COLOR);
    addThemeAttribute(termsNotAcceptedModel, "buttonBackgroundColor", defaultTheme,
        ThemeAttributeType.NG_LOGIN_BUTTON_BACKGROUND_COLOR);

    return render(request, response, "terms", termsNotAcceptedModel);
  }

  /**
   * A theme without the requested attribute leaves the key out of the model entirely rather than
   * mapping it to null.
   */
  private void addThemeAttribute(Map<String, Object> model, String name,
      Theme theme, ThemeAttributeType attributeType) {
    final ThemeAttribute attribute = theme.getAttribute(attributeType);
    if (attribute == null) {
      return;
    }
    model.put(name, attribute.getValue());
  }

  /**
   * Script order is the load order, and ImmutableSet drops a later duplicate URL while keeping its
   * first position. Components, drive, entity, search, notification, news and context load
   * whenever configured. Tasks, people, snowball, wiki and admin also require the app among the
   * user's available apps. Chat and connect are chosen by isChatOpticonEnabled.
   */
  private ImmutableSet<String> createScriptIncludes(@Nonnull HttpServletRequest request, @Nonnull String locale,
      @Nonnull Map<WebResource, String> resourceMap, @Nonnull AuthorizationContext authCtx) {
    final ImmutableSet.Builder<String> scriptBuilder = ImmutableSet.builder();

    scriptBuilder.addAll(
        _jucoNgService.createJucoNgJavascriptResources(request, locale, resourceMap));

    if (StringUtils.isNotBlank(_justClientLibsPath)) {
      // Reads the cookie set by an earlier request. Only the exact value "development" picks the
      // dev bundle, and a missing cookie picks production.
      String reactMode = getCookieValue(request, REACT_MODE);
      if (reactMode != null && reactMode.equals(REACT_DEV)) {
        scriptBuilder.add(_justClientLibsPath + "just-client-libs.dev.bundle.js");
      } else {
        scriptBuilder.add(_justClientLibsPath + "just-client-libs.bundle.js");
      }
    }
    if (StringUtils.isNotBlank(_justClientComponentsLib)) {
      scriptBuilder.add(_justClientComponentsLib);
    }
    if (StringUtils.isNotBlank(_driveAppUrl)) {
      scriptBuilder.add(_driveAppUrl);
    }
    if (StringUtils.isNotBlank(_entityAppUrl)) {
      scriptBuilder.add(_entityAppUrl);
    }
    if (StringUtils.isNotBlank(_justSearchLib)) {
      scriptBuilder.add(_justSearchLib);
    }
    if (StringUtils.isNotBlank(_justNotificationLib)) {
      scriptBuilder.add(_justNotificationLib);
    }
    // The list of available apps depends on the user's authorization, so two users can get
    // different script sets from the same configuration.
    final ImmutableList<AppId> availableAppIds = _appConfigService.getAvailableAppIds(authCtx);
    if (StringUtils.isNotBlank(_tasksAppUrl) && availableAppIds.contains(CoreApp.TASKS.getAppId())) {
      scriptBuilder.add(_tasksAppUrl);
    }
    if (StringUtils.isNotBlank(_peopleAppUrl) && availableAppIds.contains(CoreApp.PEOPLE.getAppId())) {
      scriptBuilder.add(_peopleAppUrl);
    }
    if (StringUtils.isNotBlank(_newSnowballAppUrl)
        && availableAppIds.contains(CoreApp.SNOWBALL.getAppId())) {
      scriptBuilder.add(_newSnowballAppUrl);
    }
    if (StringUtils.isNotBlank(_newsAppUrl)) {
      scriptBuilder.add(_newsAppUrl);
    }
    if (StringUtils.isNotBlank(_wikiAppUrl) && availableAppIds.contains(CoreApp.WIKI.getAppId())) {
      scriptBuilder.add(_wikiAppUrl);
    }
    // _settings.isChatOpticonEnabled() means chat.app and Connect do not coexist
    if (StringUtils.isNotBlank(_chatAppUrl) && _settings.isChatOpticonEnabled()
        && availableAppIds.contains(CoreApp.CONVERSATIONS.getAppId())) {
      scriptBuilder.add(_chatAppUrl);
    }
    if (!_settings.isChatOpticonEnabled()) {
      if (StringUtils.isNotBlank(_connectLibsUrl)) {
        scriptBuilder.add(_connectLibsUrl);
      }
      if (StringUtils.isNotBlank(_connectAppUrl)) {
        scriptBuilder.add(_connectAppUrl);
      }
    }
    if (StringUtils.isNotBlank(_adminAppUrl) && availableAppIds.contains(CoreApp.ADMIN.getAppId())) {
      scriptBuilder.add(_adminAppUrl);
    }
    if (StringUtils.isNotBlank(_justContextLib)) {
      scriptBuilder.add(_justContextLib);
    }
    return scriptBuilder.build();
  }

  private ModelAndView redirect(@Nonnull HttpServletRequest request,
      @Nonnull HttpServletResponse response) throws IOException {

    final String token = request.getParameter("token");

    if (StringUtils.isNotBlank(token)) {
      // The token becomes a URL fragment after URL-encoding, for example token "a b" gives
      // "html#a+b". "html" is a relative location resolved against the current request path.
      response.sendRedirect("html#" + URLEncoder.encode(token, Charsets.UTF_8.name()));
    } else {
      response.sendRedirect(_serverUrlUtil.getSystemDomainPrefix());
    }

    return null;
  }

  private ModelAndView render(HttpServletRequest request, HttpServletResponse response, String template,
                              Map<String, ?> model) throws IOException, UnsupportedEncodingException, TemplateException {

    // no-store stops the personalised shell page from being cached. Vary: User-Agent keys any
    // intermediate cache on the browser.
    response.setContentType("text/html");
    response.setHeader("Cache-Control", "max-age=0, no-store");
    response.setHeader("Vary", "User-Agent");

    return new ModelAndView(template, model);
  }

  @Nonnull
  private String getI18nParams(@Nonnull HttpServletRequest request,
                               @Nullable String locale) {
    // Example: locale "de" with displayPropertyKeys=true produces
    // "locale=de&displayPropertyKeys=true&hash=" followed by the servlet's current hash. The hash
    // always comes last, so there is no trailing ampersand.
    final StringBuilder i18nParams = new StringBuilder();
    if (StringUtils.isNotBlank(locale)) {
      i18nParams.append("locale=").append(locale).append("&");
    }
    // Only the exact string "true" enables displayPropertyKeys; "TRUE" or "1" do not.
    if ("true".equals(request.getParameter("displayPropertyKeys"))) {
      i18nParams.append("displayPropertyKeys=true").append("&");
    }

    i18nParams.append("hash=").append(_i18nServlet.getCurrentHash());

    return i18nParams.toString();
  }

  private void putEnabledFeatureToggles(@Nonnull Map<String, Object> model) {
    final ImmutableMap.Builder<String, Boolean> builder = ImmutableMap.builder();
    builder.put("chatViaWebSocketsEnabled", _settings.isChatViaWebSocketsEnabled());
    // The two group flags come from one mode. NO_USER_GROUPS gives false and false,
    // ALL_USER_GROUPS gives true and true, and any other mode gives groups enabled but the
    // all-tenant group not allowed.
    builder.put("chatUserGroupsEnabled", _settings.getChatUserGroupMode() != ChatUserGroupMode.NO_USER_GROUPS);
    builder.put("chatIsAllTenantGroupAllowed", _settings.getChatUserGroupMode() == ChatUserGroupMode.ALL_USER_GROUPS);
    final ImmutableMap<String, Boolean> featureToggle = builder.build();
    if (!featureToggle.isEmpty()) {
      // JSONObject serializes the map into one JSON object, which the template embeds under
      // featureToggleJson.
      model.put("featureToggleJson", new JSONObject(featureToggle).toString());
    }
  }

  private ContextTheme getAppColors(@Nonnull JustContext justContext, @Nonnull Theme defaultTheme) {
    // Converts the design theme into the context colour configuration, limited to the apps listed
    // in the context.
    return _contextThemeService.convertDesignTheme(defaultTheme, justContext.getAvailableApps());
  }

  @CheckForNull
  private String getCookieValue(@Nonnull HttpServletRequest request, @Nonnull String name) {
    final Cookie[] cookies = request.getCookies();
    // getCookies() yields null when the request carries no cookies
    if (cookies == null) {
      return null;
    }
    // When several cookies share the name, the first one in the request's array wins.
    return Arrays.stream(cookies)
        .filter(c -> c.getName().equals(name))
        .findFirst()
        .map(Cookie::getValue)
        .orElse(null);
  }
}
