/*
 * Keeps the GWT client's single set of factories, managers and services behind the ClientFactory
 * interface. On creation the field initializers run top to bottom. They parse the page's start
 * configuration, build the host properties from it and create each factory once. Accessors then
 * return those same objects, with a few exceptions. personSettingsController builds its service on
 * first use, and timer builds a new TimerControl on every call. loginManager,
 * getGlobalEventManager, chatNGClientFactory and scheduler look up their own singletons each time.
 */
package de.braretix.onx.common.presentation.client;

import com.ellebex.toro.account.presentation.ui.LoginManagerImpl;
import com.ellebex.toro.client.event.GlobalEventManager;
import com.ellebex.toro.client.mediator.HistoryManager;
import com.ellebex.toro.common.shared.util.UrlUtil;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;

import de.braretix.gwt.i18n.dynamic.client.LocaleInfo;
import de.braretix.gwt.requestcollect.client.RequestCollectorControl;
import de.braretix.gwt.user.client.TimerCallback;
import de.braretix.gwt.user.client.TimerControl;
import de.braretix.onx.administration.presentation.client.AdministrationClientFactory;
import de.braretix.onx.authorization.presentation.client.LoginManager;
import de.braretix.onx.calendar.presentation.client.CalendarClientFactory;
import de.braretix.onx.comments.presentation.client.CommentClientFactory;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.presentation.client.events.EventManagerImpl;
import de.braretix.onx.common.presentation.client.ui.CommonClientFactory;
import de.braretix.onx.common.presentation.client.ui.ComponentClientFactory;
import de.braretix.onx.common.presentation.client.ui.PopupHelper;
import de.braretix.onx.common.presentation.client.ui.editor.EditorClientFactory;
import de.braretix.onx.common.presentation.client.ui.overlaynotifications.OverlayNotificationClientFactory;
import de.braretix.onx.common.presentation.shared.config.BooleanStartConfigurationField;
import de.braretix.onx.common.presentation.shared.config.StringStartConfigurationField;
import de.braretix.onx.common.shared.i18n.DateFormatter;
import de.braretix.onx.common.shared.i18n.LocalizedMessages;
import de.braretix.onx.common.shared.model.HostPropertiesBean;
import de.braretix.onx.searchnew.shared.model.LearnToRankToggleValue;
import de.braretix.onx.components.presentation.client.ui.HolmesService;
import de.braretix.onx.container.presentation.client.EntityClientFactory;
import de.braretix.onx.container.presentation.client.EntityMemberClientFactory;
import de.braretix.onx.container.presentation.client.EntityRecommendationClientFactory;
import de.braretix.onx.container.presentation.client.EntityVersionClientFactory;
import de.braretix.onx.container.presentation.client.ui.EntityTabClientFactory;
import de.braretix.onx.container.presentation.client.ui.design.ThemeClientFactory;
import de.braretix.onx.contentbuttons.presentation.client.ContentButtonsClientFactory;
import de.braretix.onx.conversation.presentation.client.ChatClientFactory;
import de.braretix.onx.conversation.presentation.client.ChatClientFactoryImpl;
import de.braretix.onx.drive.presentation.client.DriveClientFactory;
import de.braretix.onx.drive.presentation.client.DriveClientFactoryImpl;
import de.braretix.onx.hierarchy.presentation.client.HierarchyClientFactory;
import de.braretix.onx.license.presentation.client.LicenseClientFactory;
import de.braretix.onx.like.presentation.client.ui.LikeClientFactory;
import de.braretix.onx.logging.client.ClientLogger;
import de.braretix.onx.menu.presentation.client.MenuClientFactory;
import de.braretix.onx.message.presentation.client.ChatNGClientFactory;
import de.braretix.onx.message.presentation.client.ChatNGMediator;
import de.braretix.onx.multiwiki.presentation.client.MultiWikiClientFactory;
import de.braretix.onx.person.presentation.client.PersonClientFactory;
import de.braretix.onx.person.presentation.shared.PersonSettingsController;
import de.braretix.onx.person.presentation.shared.PersonSettingsControllerAsync;
import de.braretix.onx.polling.presentation.client.PollingClientFactory;
import de.braretix.onx.searchnew.presentation.client.SearchClientFactory;
import de.braretix.onx.survey.presentation.client.SurveyClientFactory;
import de.braretix.onx.topnews.presentation.client.TopNewsClientFactory;
import de.braretix.onx.visibility.presentation.client.VisibilityClientFactory;
import de.braretix.onx.wikieditor.presentation.client.WikiEditorClientFactory;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The client's factories and managers, one of each; the host's switches come from the page's start
 * configuration ({@code #start-config}).
 */
@ParametersAreNonnullByDefault
public final class ClientFactoryImpl implements ClientFactory {

  /**
   * Created when the class is initialized. With the private constructor it is the only instance,
   * so every caller shares the same factories and their state.
   */
  public static final ClientFactoryImpl INSTANCE = new ClientFactoryImpl();

  /**
   * Must stay the first instance field. Initializers run in declaration order, and the
   * _hostProperties initializer calls getStartConfig. Declared any later, this field would still
   * be null there, causing a NullPointerException.
   */
  private final JSONObject _startConfig = readStartConfig();
  /**
   * Each factory field from here on is created eagerly together with INSTANCE, once per page load,
   * and its accessor returns that same object.
   */
  private final ComponentClientFactory _componentFactory = new ComponentClientFactory();
  private final MultiWikiClientFactory _multiWikiFactory = new MultiWikiClientFactory();
  private final EntityClientFactory _entityFactory = new EntityClientFactory();
  private final EntityVersionClientFactory _entityVersionFactory = new EntityVersionClientFactory();
  private final SearchClientFactory _searchFactory = new SearchClientFactory();
  private final HierarchyClientFactory _hierarchyClientFactory = new HierarchyClientFactory();
  private final AdministrationClientFactory _administrationClientFactory = new AdministrationClientFactory();
  private final MenuClientFactory _menuFactory = new MenuClientFactory();
  private final WikiEditorClientFactory _wikiEditorClientFactory = new WikiEditorClientFactory();
  private final VisibilityClientFactory _visibilityClientFactory = new VisibilityClientFactory();
  private final LicenseClientFactory _licenseClientFactory = new LicenseClientFactory();
  private final EntityRecommendationClientFactory _entityRecommendationClientFactory =
      new EntityRecommendationClientFactory();
  private final PersonClientFactory _personClientFactory = new PersonClientFactory();
  private final HeaderClientFactory _headerClientFactory = new HeaderClientFactory();
  private final ThemeClientFactory _themeClientFactory = new ThemeClientFactory();
  private final OverlayNotificationClientFactory _overlayNotificationClientFactory =
      new OverlayNotificationClientFactory();
  private final LikeClientFactory _likeClientFactory = new LikeClientFactory();
  private final EventManager _eventManager = new EventManagerImpl();
  private final LocalizedMessages _localizedMessages = new LocalizedMessages();
  private final PageTitleService _pageTitleService = new PageTitleService();
  private final EditorClientFactory _editorClientFactory = new EditorClientFactory();
  private final CommonClientFactory _commonClientFactory = new CommonClientFactory();
  private final PopupHelper _popupHelper = new PopupHelper();
  private final ClientLogger _clientLogger = new ClientLogger();
  /**
   * Built once from the start configuration, in declaration order. Boolean switches that are
   * missing or not JSON booleans become false. LEARN_TO_RANK turns learn-to-rank off only for
   * exactly "DISABLED"; missing, "disabled" or any other text gives ENABLED. DURATION_ENTITY_TYPES
   * is split on commas, so "a,b" gives [a, b] and "a,b," also gives [a, b], because String.split
   * drops trailing empty parts. A missing value gives a one-element list holding an empty string.
   */
  private final HostPropertiesBean _hostProperties =
      new HostPropertiesBean(getStartConfig(BooleanStartConfigurationField.CHAT_OPTICON_ENABLED),
          getStartConfig(BooleanStartConfigurationField.PASSWORD_RESET_ENABLED),
          getStartConfig(BooleanStartConfigurationField.ACTIVATION_VIA_OPT_IN_ENABLED),
          "DISABLED".equals(getStartConfig(StringStartConfigurationField.LEARN_TO_RANK))
              ? LearnToRankToggleValue.DISABLED : LearnToRankToggleValue.ENABLED,
          getStartConfig(BooleanStartConfigurationField.SEARCH_RESULT_VOTING_ENABLED),
          Arrays.asList(getStartConfig(StringStartConfigurationField.DURATION_ENTITY_TYPES).split(",")));
  private final UserInfo _userInfo = new UserInfo();
  /**
   * Stays null until the first personSettingsController call creates the service. It is not final
   * for that reason and is reused afterwards.
   */
  private PersonSettingsControllerAsync _personSettingsController;
  private final SurveyClientFactory _surveyClientFactory = new SurveyClientFactory();
  private final EntityTabClientFactory _entityTabClientFactory = new EntityTabClientFactory();
  private final DateFormatter _dateFormatter = new DateFormatter();
  private final HistoryManager _historyManager = new HistoryManager();
  private final PollingClientFactory _pollingClientFactory = new PollingClientFactory();
  private final RequestCollectorControl _requestCollector = new RequestCollectorControl();
  private final ChatClientFactory _chatClientFactory = new ChatClientFactoryImpl();
  private final EntityMemberClientFactory _entityMemberClientFactory = new EntityMemberClientFactory();
  private final CalendarClientFactory _calendarClientFactory = new CalendarClientFactory();
  private final CommentClientFactory _commentClientFactory = new CommentClientFactory();
  /**
   * Receives this factory while its constructor is still running. The fields declared below
   * (_holmes, _contentButtonsClientFactory, _topNewsClientFactory) are still null at that point.
   * The drive factory may keep the reference, but it cannot reach those through it during its own
   * construction.
   */
  private final DriveClientFactory _driveFactory = new DriveClientFactoryImpl(this);
  private final HolmesService _holmes = new HolmesService();
  private final ContentButtonsClientFactory _contentButtonsClientFactory = new ContentButtonsClientFactory();
  private final TopNewsClientFactory _topNewsClientFactory = new TopNewsClientFactory();

  /**
   * Private so INSTANCE stays the only instance. All setup happens in the field initializers
   * above.
   */
  private ClientFactoryImpl() {
  }

  @Nonnull
  private static JSONObject readStartConfig() {
    // A page without the element yields an empty configuration, so every switch reads as false and
    // every text as empty.
    final Element element = DOM.getElementById("start-config");
    final JSONValue value = element == null ? null : JSONParser.parseStrict(element.getInnerText());
    // JSON that is not an object, such as an array or a bare string, is replaced by an empty
    // object as well.
    return value == null || value.isObject() == null ? new JSONObject() : value.isObject();
  }

  /** A switch of the page's start configuration; false when it is not there. */
  public boolean getStartConfig(final BooleanStartConfigurationField field) {
    // Looks the switch up by its enum constant name. Only a real JSON true counts:
    // "PASSWORD_RESET_ENABLED": "true" as a string, a JSON null, a number or a missing key all
    // give false.
    final JSONValue value = _startConfig.get(field.name());
    return value != null && value.isBoolean() != null && value.isBoolean().booleanValue();
  }

  /** A text of the page's start configuration; empty when it is not there. */
  @Nonnull
  public String getStartConfig(final StringStartConfigurationField field) {
    // Looks the field up by its enum constant name. A missing key or a non-string value such as a
    // number gives "", which callers like the _hostProperties initializer must handle.
    final JSONValue value = _startConfig.get(field.name());
    return value == null || value.isString() == null ? "" : value.isString().stringValue();
  }

  /**
   * Accessors like this one hand out the shared instance created above and never build a new
   * factory, so anything held in a factory is seen by all callers.
   */
  @Override
  public ComponentClientFactory componentFactory() {
    return _componentFactory;
  }

  @Override
  public MultiWikiClientFactory multiWikiFactory() {
    return _multiWikiFactory;
  }

  @Override
  public EntityClientFactory entityFactory() {
    return _entityFactory;
  }

  @Override
  public EntityVersionClientFactory entityVersionFactory() {
    return _entityVersionFactory;
  }

  @Override
  public SearchClientFactory searchFactory() {
    return _searchFactory;
  }

  @Override
  public HierarchyClientFactory hierarchyClientFactory() {
    return _hierarchyClientFactory;
  }

  @Override
  public AdministrationClientFactory administrationClientFactory() {
    return _administrationClientFactory;
  }

  @Override
  public MenuClientFactory menuFactory() {
    return _menuFactory;
  }

  @Override
  public WikiEditorClientFactory wikiEditorClientFactory() {
    return _wikiEditorClientFactory;
  }

  @Override
  public VisibilityClientFactory visibilityClientFactory() {
    return _visibilityClientFactory;
  }

  @Override
  public LicenseClientFactory licenseClientFactory() {
    return _licenseClientFactory;
  }

  @Override
  public EntityRecommendationClientFactory entityRecommendationClientFactory() {
    return _entityRecommendationClientFactory;
  }

  @Override
  public PersonClientFactory personClientFactory() {
    return _personClientFactory;
  }

  @Override
  public HeaderClientFactory headerClientFactory() {
    return _headerClientFactory;
  }

  @Override
  public ThemeClientFactory themeClientFactory() {
    return _themeClientFactory;
  }

  @Override
  public OverlayNotificationClientFactory overlayNotificationClientFactory() {
    return _overlayNotificationClientFactory;
  }

  @Override
  public LikeClientFactory likeClientFactory() {
    return _likeClientFactory;
  }

  @Override
  public EventManager eventManager() {
    return _eventManager;
  }

  @Override
  public LocalizedMessages localizedMessages() {
    return _localizedMessages;
  }

  @Override
  public PageTitleService pageTitleService() {
    return _pageTitleService;
  }

  @Override
  public EditorClientFactory editorClientFactory() {
    return _editorClientFactory;
  }

  @Override
  public CommonClientFactory commonClientFactory() {
    return _commonClientFactory;
  }

  @Override
  public PopupHelper popupHelper() {
    return _popupHelper;
  }

  @Override
  public ClientLogger clientLogger() {
    return _clientLogger;
  }

  /**
   * Returns the bean built once at construction. The start configuration is not read again
   * afterwards.
   */
  @Override
  public HostPropertiesBean getHostPropertiesBean() {
    return _hostProperties;
  }

  @Override
  public UserInfo getLoginInfo() {
    return _userInfo;
  }

  /** The account settings' service at {@link PersonSettingsController#URL}, created on first use. */
  @Override
  public PersonSettingsControllerAsync personSettingsController() {
    // Created once through GWT deferred binding and pointed at PersonSettingsController.URL before
    // it is handed out. Later calls skip this block and return the same configured proxy.
    if (_personSettingsController == null) {
      _personSettingsController = GWT.create(PersonSettingsController.class);
      UrlUtil.setRemoteServiceUrl(_personSettingsController, PersonSettingsController.URL);
    }
    return _personSettingsController;
  }

  @Override
  public SurveyClientFactory surveyClientFactory() {
    return _surveyClientFactory;
  }

  @Override
  public EntityTabClientFactory entityTabClientFactory() {
    return _entityTabClientFactory;
  }

  @Override
  public DateFormatter dateFormatter() {
    return _dateFormatter;
  }

  @Override
  public HandlerRegistration addWindowResizeHandler(final ResizeHandler handler) {
    // Registers directly on the browser window on each call and keeps nothing here. The caller
    // owns the returned registration and must remove it to stop receiving resize events.
    return Window.addResizeHandler(handler);
  }

  @Override
  public LoginManager loginManager() {
    // Not held in a field: the login manager is fetched from its own singleton on every call, so
    // this factory never holds or replaces it.
    return LoginManagerImpl.getInstance();
  }

  @Override
  public HistoryManager historyManager() {
    return _historyManager;
  }

  @Override
  public PollingClientFactory pollingClientFactory() {
    return _pollingClientFactory;
  }

  @Override
  public TimerControl timer(final TimerCallback callback) {
    return new TimerControl();
  }

  @Override
  public RequestCollectorControl requestCollector() {
    return _requestCollector;
  }

  @Override
  public ChatClientFactory chatClientFactory() {
    return _chatClientFactory;
  }

  @Override
  public EntityMemberClientFactory entityMemberClientFactory() {
    return _entityMemberClientFactory;
  }

  @Override
  public CalendarClientFactory calendarClientFactory() {
    return _calendarClientFactory;
  }

  @Override
  public Scheduler scheduler() {
    // Returns GWT's global scheduler on each call rather than a stored one, so all callers use the
    // same scheduler.
    return Scheduler.get();
  }

  @Override
  public CommentClientFactory commentClientFactory() {
    return _commentClientFactory;
  }

  @Override
  public String getCurrentLocale() {
    // Read on each call rather than cached here.
    return LocaleInfo.getCurrentLocaleName();
  }

  @Override
  public DriveClientFactory driveFactory() {
    return _driveFactory;
  }

  @Override
  public HolmesService getHolmes() {
    return _holmes;
  }

  @Override
  public GlobalEventManager getGlobalEventManager() {
    // Like loginManager, this is not cached here but looked up from GlobalEventManager on every
    // call.
    return GlobalEventManager.getInstance();
  }

  @Override
  public ChatNGClientFactory chatNGClientFactory() {
    // Delegates to ChatNGMediator.getInstance() on each call instead of holding a
    // ChatNGClientFactory field.
    return ChatNGMediator.getInstance();
  }

  @Override
  public ContentButtonsClientFactory contentButtonsClientFactory() {
    return _contentButtonsClientFactory;
  }

  @Override
  public TopNewsClientFactory topNewsClientFactory() {
    return _topNewsClientFactory;
  }
}
