/*
 * Left menu panel for the GWT client that shows either a page menu or a search menu, chosen from
 * the current history token, and rebuilds it when history changes. The menu's open, collapsed or
 * drawer state is kept in _state and mirrored as CSS classes on an optional connect element.
 * Entity events and login state feed teaser refreshes into the page menu through a trigger that
 * registers with the shared RequestCollector. Handlers from onAttach are removed in onDetach, and
 * those from onLoad are removed in onUnload.
 */
package de.braretix.onx.menu.presentation.client.ui;

import com.ellebex.toro.account.presentation.ui.LoginManagerImpl;
import com.ellebex.toro.client.event.HistoryChangedEvent;
import com.ellebex.toro.client.mediator.HistoryTokenState;
import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.util.client.HostPropertiesMediator;
import com.ellebex.toro.util.client.LoggingUtil;
import com.github.gwtbootstrap.client.ui.Icon;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.UIObject;

import de.braretix.gwt.requestcollect.client.AbstractRequestBundler;
import de.braretix.gwt.requestcollect.client.RequestCollector;
import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.authorization.presentation.client.LoginManager;
import de.braretix.onx.calendar.presentation.client.ui.CalendarViewDialogBox;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.presentation.client.ui.CreateEntityButtonWidget;
import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.Actions;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.presentation.client.EntityChangedEvent;
import de.braretix.onx.container.presentation.client.EntityDeletedOrMemberRoleChangedEvent;
import de.braretix.onx.container.presentation.client.EntityDetailsNotVisibleEvent;
import de.braretix.onx.container.presentation.client.EntityTitleChangedEvent;
import de.braretix.onx.container.presentation.client.MyEntitySubscriptionsChangedEvent;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.container.shared.model.MenuCreateEntityInfo;
import de.braretix.onx.menu.presentation.client.model.MenuState;
import de.braretix.onx.menu.presentation.client.model.ToggleLeftMenuStateClientEvent;
import de.braretix.onx.person.presentation.client.ui.LoginWidget;
import de.braretix.onx.searchnew.presentation.client.SearchBacklinkTokenUpdateEvent;
import de.braretix.onx.searchnew.shared.model.FilterTypes;
import de.braretix.onx.searchnew.shared.model.SearchContext;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SearchProviderId;
import de.braretix.onx.searchnew.shared.model.SortType;
import de.braretix.onx.searchnew.shared.model.StaticSearchFacetParameters;

import java.util.Date;
import java.util.function.Consumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class MenuWidget extends FlowPanel {
    private static final String ACTION_STYLENAME = "leftmenu-title-action";

    /**
     * Tells which content is shown in this panel; _currentMenuType holds one of these values once
     * the constructor has run.
     */
    public enum MenuType {
        PAGE_MENU,
        SEARCH_MENU;
    }

    /**
     * Common contract for the objects that refresh teasers; onLoad and onUnload follow the
     * widget's own load cycle.
     */
    private interface RefreshTeaserTrigger {
        void refreshTeasers();

        public void onUnload();

        public void onLoad();
    }

    @ParametersAreNonnullByDefault
    private final class BundledRequestRefreshTeaserTrigger extends AbstractRequestBundler
            implements RefreshTeaserTrigger, LoginManager.LoginCallback {
        @Override
        public void refreshTeasers() {
            call();
        }

        @Override
        protected void bundleRequestInternal() {
            // Only the page menu has teasers, so this is a no-op while the search menu is shown.
            final MenuPanel currentMenuPanel = getCurrentMenuPanel();
            if (null != currentMenuPanel) {
                currentMenuPanel.refreshAllTeasers();
            }
        }

        @Override
        public void onLoad() {
            RequestCollector.INSTANCE.registerBundler(this);
            // Both login outcomes call refreshTeasers, so one refresh is requested after loading
            // as soon as the login state is known, whatever it is.
            LoginManagerImpl.getInstance().isLoggedIn(this);
        }

        @Override
        public void onUnload() {
            RequestCollector.INSTANCE.unregisterBundler(this);
        }

        @Override
        public void isLoggedIn(final PersonId authenticatedUsersId) {
            refreshTeasers();
        }

        @Override
        public void isNotLoggedIn() {
            refreshTeasers();
        }
    }

    @ParametersAreNonnullByDefault
    private class TeaserRefreshTimer extends Timer implements RefreshTeaserTrigger {
        private static final int RELOAD_DELAY_IN_MS = 10_000;

        private final RefreshTeaserTrigger _delegate;

        public TeaserRefreshTimer() {
            _delegate = new BundledRequestRefreshTeaserTrigger();
        }

        @Override
        public void run() {
            _delegate.refreshTeasers();
        }

        @Override
        public void refreshTeasers() {
            schedule(RELOAD_DELAY_IN_MS);
        }

        @Override
        public void onLoad() {
            _delegate.onLoad();
        }

        @Override
        public void onUnload() {
            // Cancels a pending delayed refresh before the delegate unregisters, so no refresh
            // runs after unload.
            cancel();
            _delegate.onUnload();
        }
    }

    private final ClientFactory _clientFactory;
    private final RefreshTeaserTrigger _teaserRefreshTrigger;

    private final MenuPanel _pageMenuContent;
    private final MenuDrawerControlWidget _menuSliderWidget;
    private final MenuToggleButton _pageMenuToggleButton;
    private final MenuToggleButton _wikiMenuToggleButton;
    private final Element _connectElement;

    /**
     * Built lazily by getOrCreatePageMenu and reused each time the page menu is shown again.
     */
    private FlowPanel _pageLeftMenu;

    private MenuState _state;

    /**
     * Null only during construction; setMenuToPanel sets it on its first call, because null never
     * equals a menu type.
     */
    private MenuType _currentMenuType;

    private EventManager.EventManagerHelper _eventManagerHelper;

    private ReactSearchLeftMenuWidget _searchLeftMenu;

    /**
     * Latest backlink token from SearchBacklinkTokenUpdateEvent; null until the first such event.
     */
    private String _searchBacklinkToken;

    public MenuWidget(@Nullable final Element connectElement, final ClientFactory clientFactory) {
        _clientFactory = clientFactory;
        _menuSliderWidget = new MenuDrawerControlWidget(clientFactory);
        // Must be set before updateMenuState, which writes CSS classes to this element.
        _connectElement = connectElement;

        _pageMenuToggleButton = new MenuToggleButton(_clientFactory);
        _wikiMenuToggleButton = new MenuToggleButton(_clientFactory);

        // Runs after both toggle buttons exist, because updateMenuState sets their titles.
        updateMenuState(MenuState.OPEN);

        _pageMenuContent = new MenuPanel(clientFactory);
        // _teaserRefreshTrigger is still null here, which is why setAppDependentMenuToPanel checks
        // it; on this first call refreshNeeded is false anyway.
        setMenuToPanel();

        _teaserRefreshTrigger = new BundledRequestRefreshTeaserTrigger();
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        _eventManagerHelper = _clientFactory.eventManager().helper();
        // Each history change re-evaluates which menu to show; the switch methods return early
        // when the type is unchanged.
        _eventManagerHelper.registerListener(HistoryChangedEvent.class, e -> {
            setMenuToPanel();
        });

        _eventManagerHelper.registerListener(SearchBacklinkTokenUpdateEvent.class, e -> {
            _searchBacklinkToken = e.getBacklinkToken();
            // The search menu may not exist yet; when it is created later it receives the stored
            // token through its constructor.
            if (null != _searchLeftMenu) {
                _searchLeftMenu.updateBacklinkToken(_searchBacklinkToken);
            }
        });
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        _eventManagerHelper.onUnloadRemoveHandlersFromManager();
    }

    @Nonnull
    private FlowPanel createLeftMenu(final CoreApp coreAppUsed) {
        final FlowPanel leftMenu = new FlowPanel();
        leftMenu.addStyleName("leftmenu");
        leftMenu.addStyleName("app-bg-color");

        final FlowPanel titleWidget = new FlowPanel();
        titleWidget.addStyleName("leftmenu-title");
        leftMenu.add(titleWidget);

        final FlowPanel menuItems = new FlowPanel();
        menuItems.addStyleName("leftmenu-items");
        leftMenu.add(menuItems);

        menuItems.add(_pageMenuContent);

        LoginManagerImpl.getInstance().isLoggedIn(new LoginManager.LoginCallback() {
            @Override
            public void isLoggedIn(final PersonId authenticatedUsersId) {
                final boolean calendarAdded = addCalendarAction(titleWidget);

                titleWidget.add(_pageMenuToggleButton);

                // the create button goes right after the calendar icon (if any) and the toggle button
                addCreateEntityAction(titleWidget, calendarAdded ? 2 : 1, _clientFactory.menuFactory()
                        .remoteService()::getPageMenuCreateEntityInfo);
            }

            @Override
            public void isNotLoggedIn() {
                final LoginWidget loginWidget = new LoginWidget(_clientFactory.eventManager());
                // Index 0 places the login widget above the page menu content.
                menuItems.insert(loginWidget, 0);
            }
        });

        return leftMenu;
    }

    private void setMenuToPanel() {
        final HistoryTokenState currentHistoryTokenState = _clientFactory.historyManager()
                .getCurrentHistoryTokenState();
        if (currentHistoryTokenState != null
                && currentHistoryTokenState.getTokenIdAndParams().getTokenId() == HistoryToken.SEARCH_TEXT) {
            setSearchMenuToPanel();
        } else {
            setAppDependentMenuToPanel(MenuType.PAGE_MENU);
        }
    }

    private void setAppDependentMenuToPanel(MenuType menuType) {
        // Switching to the menu already shown does nothing, so repeated history events do not
        // rebuild the panel.
        if (_currentMenuType == menuType) {
            return;
        }
        // A refresh is needed only when coming back from another menu type, for example from
        // search to page, and not on the first build.
        final boolean refreshNeeded = _currentMenuType != null;

        final FlowPanel menu = getOrCreatePageMenu();

        // Removes the search menu, if shown, before the page menu and drawer control are added in
        // this order.
        clear();
        add(menu);
        add(_menuSliderWidget);

        _currentMenuType = menuType;
        // Restores the state classes, which setSearchMenuToPanel cleared by passing null.
        toggleLeftMenuCssClasses(_state);

        if (refreshNeeded && _teaserRefreshTrigger != null) {
            _teaserRefreshTrigger.refreshTeasers();
        }
    }

    @Nonnull
    private FlowPanel getOrCreatePageMenu() {
        if (_pageLeftMenu == null) {
            _pageLeftMenu = createLeftMenu(CoreApp.SOCIAL);
        }
        return _pageLeftMenu;
    }

    private void setSearchMenuToPanel() {
        if (_currentMenuType == MenuType.SEARCH_MENU) {
            return;
        }

        if (_searchLeftMenu == null) {
            // Created once and reused; later backlink tokens are pushed through
            // updateBacklinkToken.
            _searchLeftMenu = new ReactSearchLeftMenuWidget(_clientFactory, _searchBacklinkToken);
        }
        clear();
        add(_searchLeftMenu);

        _currentMenuType = MenuType.SEARCH_MENU;
        // Null clears all three state classes, so the connect element shows no left-menu state
        // while search is active.
        toggleLeftMenuCssClasses(null);
    }

    private boolean addCalendarAction(final FlowPanel titleWidget) {
        // Returning false tells the caller that no icon occupies index 0, so the create button
        // goes to index 1.
        if (!HostPropertiesMediator.getHostPropertiesBean().isHeaderCalendarIconEnabled()) {
            return false;
        }
        final EntityType headerCalendarEntityType = HostPropertiesMediator.getHostPropertiesBean()
                .getHeaderCalendarEntityType();
        // The permission is checked once, when the menu is built, not each time the icon is
        // clicked.
        final boolean creatingAllowed = LoginManagerImpl.getInstance()
                .may(Actions.entityCreate(headerCalendarEntityType));
        final SearchParameters searchParameters = new SearchParameters(null,
                FilterTypes.getByEntityType(headerCalendarEntityType), SearchContext.MY_CONTENT, null, null,
                SortType.TIME_ASCENDING, null, SearchProviderId.JUCO_ID, StaticSearchFacetParameters.DEFAULT_FACETS);

        final FocusPanel calendarPanel = new FocusPanel();
        calendarPanel.add(new Icon(IconType.CALENDAR));
        calendarPanel.setTitle(I18nMediator.getEntityConstantsByEntityType(headerCalendarEntityType).monthViewLink());
        calendarPanel.addStyleName(ACTION_STYLENAME);
        calendarPanel.addClickHandler(e -> CalendarViewDialogBox.showCalendarViewDialogBox(_clientFactory,
                creatingAllowed, searchParameters, new Date(), headerCalendarEntityType, true));
        titleWidget.add(calendarPanel);
        return true;
    }

    private void updateMenuState(final MenuState targetState) {
        _state = targetState;
        toggleLeftMenuCssClasses(_state);

        final BasicConstants basicConstants = _clientFactory.localizedMessages()
                .basicConstants();
        // OPEN gives the "hide" title; COLLAPSED and DRAWER both give the "show" title, and both
        // buttons share it.
        final String buttonTitle = _state == MenuState.OPEN ? basicConstants.hideMenu() : basicConstants
                .showMenu();
        _pageMenuToggleButton.setTitle(buttonTitle);
        _wikiMenuToggleButton.setTitle(buttonTitle);
    }

    /**
     * At most one of the three classes is set; for example DRAWER sets only left-menu-drawer, and
     * null removes all three.
     */
    private void toggleLeftMenuCssClasses(@Nullable final MenuState state) {
        if (_connectElement != null) {
            UIObject.setStyleName(_connectElement, "left-menu-collapsed", MenuState.COLLAPSED.equals(state));
            UIObject.setStyleName(_connectElement, "left-menu-drawer", MenuState.DRAWER.equals(state));
            UIObject.setStyleName(_connectElement, "left-menu-open", MenuState.OPEN.equals(state));
        }
    }

    private void handleToggleLeftMenuState(final ToggleLeftMenuStateClientEvent event) {
        switch (event) {
        case OPEN_MENU:
        case COLLAPSE_MENU:
        case OPEN_DRAWER:
            updateMenuState(event.getTargetState());
            break;
        case COLLAPSE_DRAWER:
            // Collapsing the drawer applies only while the drawer is open, so this event cannot
            // close an open menu or change a collapsed one.
            if (MenuState.DRAWER.equals(_state)) {
                updateMenuState(event.getTargetState());
            }
            break;
        }
    }

    private void addCreateEntityAction(final FlowPanel titleWidget,
            final int beforeIndex,
            final Consumer<AsyncCallback<MenuCreateEntityInfo>> loader) {
        // The loader is the remote service call; the button is inserted only after the result
        // arrives, so its position is given by index.
        loader.accept(new AsyncCallback<MenuCreateEntityInfo>() {
            @Override
            public void onSuccess(final MenuCreateEntityInfo result) {
                // An empty result means nothing may be created, so no button is added.
                if (result.isEmpty()) {
                    return;
                }
                final CreateEntityButtonWidget createEntityButton = new CreateEntityButtonWidget(
                        result.getAllowedEntityTypes(),
                        result.getDefaultEntityId(),
                        _clientFactory);
                createEntityButton.addStyleName(ACTION_STYLENAME);
                titleWidget.insert(createEntityButton, beforeIndex);
            }

            @Override
            public void onFailure(final Throwable e) {
                // On failure the title row stays without a create button; the error is only
                // logged.
                LoggingUtil.error(this, "Error loading entity types to create from left menu", e);
            }
        });
    }

    @CheckForNull
    private MenuPanel getCurrentMenuPanel() {
        // Search mode has no MenuPanel, so callers must handle a null result.
        switch (_currentMenuType) {
        case PAGE_MENU:
            return _pageMenuContent;
        case SEARCH_MENU:
            return null;
        default:
            return null;
        }
    }

    @Override
    protected void onLoad() {
        _clientFactory.eventManager().helper()
                .registerListener(EntityDeletedOrMemberRoleChangedEvent.class, e -> refreshMenu(e.getEntityType()))
                .registerListener(EntityTitleChangedEvent.class, e -> refreshMenu(e.getEntityType()))
                .registerListener(EntityChangedEvent.class, e -> refreshMenu(e.getEntityType()))
                .registerListener(MyEntitySubscriptionsChangedEvent.class, e -> refreshMenu(e.getEntityType()))
                .registerListener(EntityDetailsNotVisibleEvent.class, e -> {
                    // Removes links to an entity that is no longer visible from the page menu; in
                    // search mode there is nothing to remove.
                    final MenuPanel currentMenuPanel = getCurrentMenuPanel();
                    if (currentMenuPanel != null) {
                        currentMenuPanel.removeEntityLinks(e.getEntityId());
                    }
                })
                .registerListener(ToggleLeftMenuStateClientEvent.class, e -> handleToggleLeftMenuState(e));
        // Starts the teaser trigger after the listeners are registered, so entity events that
        // arrive from now on can reach the menu.
        _teaserRefreshTrigger.onLoad();

        super.onLoad();
    }

    private void refreshMenu(final @Nullable EntityType entityType) {
        final MenuPanel currentMenuPanel = getCurrentMenuPanel();
        // Entity events are ignored while the search menu is shown.
        if (null == currentMenuPanel) {
            return;
        }
        if (entityType != null) {
            // A known type refreshes only that type's teasers; a null type falls back to a full
            // refresh through the trigger.
            currentMenuPanel.refreshTeasersForEntityType(entityType);
        } else {
            _teaserRefreshTrigger.refreshTeasers();
        }
    }

    @Override
    protected void onUnload() {
        _clientFactory.eventManager().helper().onUnloadRemoveHandlersFromManager();
        // Unregisters the trigger from the request collector so it no longer runs bundled
        // refreshes after unload.
        _teaserRefreshTrigger.onUnload();

        super.onUnload();
    }
}
