/*
 * Central access point for the client's services and per-feature factories. Each accessor returns
 * a non-null object, and every parameter is non-null unless marked otherwise. Callers chain
 * through it; for example, the calendar search provider reaches the search controller via
 * searchFactory().controller(). The interface holds no state itself, so instance lifetime and
 * sharing are up to the implementation.
 */
package de.braretix.onx.common.presentation.client;

import com.ellebex.toro.client.event.GlobalEventManager;
import com.ellebex.toro.client.mediator.HistoryManager;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.shared.HandlerRegistration;

import de.braretix.gwt.requestcollect.client.RequestCollectorControl;
import de.braretix.gwt.user.client.TimerCallback;
import de.braretix.gwt.user.client.TimerControl;
import de.braretix.onx.administration.presentation.client.AdministrationClientFactory;
import de.braretix.onx.authorization.presentation.client.LoginManager;
import de.braretix.onx.calendar.presentation.client.CalendarClientFactory;
import de.braretix.onx.comments.presentation.client.CommentClientFactory;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.presentation.client.ui.CommonClientFactory;
import de.braretix.onx.common.presentation.client.ui.ComponentClientFactory;
import de.braretix.onx.common.presentation.client.ui.PopupHelper;
import de.braretix.onx.common.presentation.client.ui.editor.EditorClientFactory;
import de.braretix.onx.common.presentation.client.ui.overlaynotifications.OverlayNotificationClientFactory;
import de.braretix.onx.common.shared.i18n.DateFormatter;
import de.braretix.onx.common.shared.i18n.LocalizedMessages;
import de.braretix.onx.common.shared.model.HostPropertiesBean;
import de.braretix.onx.components.presentation.client.ui.HolmesService;
import de.braretix.onx.container.presentation.client.EntityClientFactory;
import de.braretix.onx.container.presentation.client.EntityMemberClientFactory;
import de.braretix.onx.container.presentation.client.EntityRecommendationClientFactory;
import de.braretix.onx.container.presentation.client.EntityVersionClientFactory;
import de.braretix.onx.container.presentation.client.ui.EntityTabClientFactory;
import de.braretix.onx.container.presentation.client.ui.design.ThemeClientFactory;
import de.braretix.onx.contentbuttons.presentation.client.ContentButtonsClientFactory;
import de.braretix.onx.conversation.presentation.client.ChatClientFactory;
import de.braretix.onx.drive.presentation.client.DriveClientFactory;
import de.braretix.onx.hierarchy.presentation.client.HierarchyClientFactory;
import de.braretix.onx.license.presentation.client.LicenseClientFactory;
import de.braretix.onx.like.presentation.client.ui.LikeClientFactory;
import de.braretix.onx.logging.client.ClientLogger;
import de.braretix.onx.menu.presentation.client.MenuClientFactory;
import de.braretix.onx.message.presentation.client.ChatNGClientFactory;
import de.braretix.onx.multiwiki.presentation.client.MultiWikiClientFactory;
import de.braretix.onx.person.presentation.client.PersonClientFactory;
import de.braretix.onx.person.presentation.shared.PersonSettingsControllerAsync;
import de.braretix.onx.polling.presentation.client.PollingClientFactory;
import de.braretix.onx.searchnew.presentation.client.SearchClientFactory;
import de.braretix.onx.survey.presentation.client.SurveyClientFactory;
import de.braretix.onx.topnews.presentation.client.TopNewsClientFactory;
import de.braretix.onx.visibility.presentation.client.VisibilityClientFactory;
import de.braretix.onx.wikieditor.presentation.client.WikiEditorClientFactory;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * JSR-305 annotation making every method parameter here non-null by default, so handler and
 * callback arguments must not be null.
 */
@ParametersAreNonnullByDefault
public interface ClientFactory {

  @Nonnull
  ComponentClientFactory componentFactory();

  @Nonnull
  MultiWikiClientFactory multiWikiFactory();

  @Nonnull
  EntityClientFactory entityFactory();

  @Nonnull
  EntityVersionClientFactory entityVersionFactory();

  /**
   * Gives the search controller used to run searches, such as the date-bounded appointment search.
   */
  @Nonnull
  SearchClientFactory searchFactory();

  @Nonnull
  HierarchyClientFactory hierarchyClientFactory();

  @Nonnull
  AdministrationClientFactory administrationClientFactory();

  @Nonnull
  MenuClientFactory menuFactory();

  @Nonnull
  WikiEditorClientFactory wikiEditorClientFactory();

  @Nonnull
  VisibilityClientFactory visibilityClientFactory();

  @Nonnull
  LicenseClientFactory licenseClientFactory();

  @Nonnull
  EntityRecommendationClientFactory entityRecommendationClientFactory();

  @Nonnull
  PersonClientFactory personClientFactory();

  @Nonnull
  HeaderClientFactory headerClientFactory();

  @Nonnull
  ThemeClientFactory themeClientFactory();

  @Nonnull
  OverlayNotificationClientFactory overlayNotificationClientFactory();

  @Nonnull
  LikeClientFactory likeClientFactory();

  /**
   * Distinct from getGlobalEventManager, which returns the toro GlobalEventManager type, not this
   * EventManager.
   */
  @Nonnull
  EventManager eventManager();

  @Nonnull
  LocalizedMessages localizedMessages();

  @Nonnull
  PageTitleService pageTitleService();

  @Nonnull
  EditorClientFactory editorClientFactory();

  @Nonnull
  CommonClientFactory commonClientFactory();

  @Nonnull
  PopupHelper popupHelper();

  @Nonnull
  ClientLogger clientLogger();

  /**
   * Host-wide properties bean; it is never null, so callers need not guard the result.
   */
  @Nonnull
  HostPropertiesBean getHostPropertiesBean();

  /**
   * Returns a UserInfo even though the method name says login info; callers can rely on it not
   * being null.
   */
  @Nonnull
  UserInfo getLoginInfo();

  @Nonnull
  PersonSettingsControllerAsync personSettingsController();

  @Nonnull
  SurveyClientFactory surveyClientFactory();

  @Nonnull
  EntityTabClientFactory entityTabClientFactory();

  /**
   * Date formatting service, separate from localizedMessages and getCurrentLocale.
   */
  @Nonnull
  DateFormatter dateFormatter();

  /**
   * The returned GWT HandlerRegistration's removeHandler detaches the handler again. Keeping it is
   * the only way to stop receiving resize events.
   */
  @Nonnull
  HandlerRegistration addWindowResizeHandler(ResizeHandler handler);

  @Nonnull
  LoginManager loginManager();

  @Nonnull
  HistoryManager historyManager();

  @Nonnull
  PollingClientFactory pollingClientFactory();

  /**
   * Takes a non-null TimerCallback and returns a control object for that timer.
   */
  @Nonnull
  TimerControl timer(TimerCallback callback);

  @Nonnull
  RequestCollectorControl requestCollector();

  @Nonnull
  ChatClientFactory chatClientFactory();

  @Nonnull
  EntityMemberClientFactory entityMemberClientFactory();

  @Nonnull
  CalendarClientFactory calendarClientFactory();

  /**
   * GWT Scheduler, obtained through the factory so callers do not reach for a global one.
   */
  @Nonnull
  Scheduler scheduler();

  @Nonnull
  CommentClientFactory commentClientFactory();

  /**
   * Locale identifier of the running client, as a non-null String.
   */
  @Nonnull
  String getCurrentLocale();

  @Nonnull
  DriveClientFactory driveFactory();

  /**
   * Returns the HolmesService from the components package.
   */
  @Nonnull
  HolmesService getHolmes();

  @Nonnull
  GlobalEventManager getGlobalEventManager();

  @Nonnull
  ChatNGClientFactory chatNGClientFactory();

  @Nonnull
  ContentButtonsClientFactory contentButtonsClientFactory();

  @Nonnull
  TopNewsClientFactory topNewsClientFactory();
}
