/*
 * Connects the application's local EventManager with the page-wide GlobalEventBus in both
 * directions. After init stores the bus and factories, local ToggleJustContextSearchEvent and
 * ConversationChangedEvent notifications are re-fired as global events, while global item-updated,
 * chat-bar-status and three version-release popup events become local events or review popups
 * loaded asynchronously. The public fire methods build EventPayload objects for events such as
 * wiki edit links and scroll adjustment. One shared instance comes from getInstance; init must run
 * before global traffic flows, and fireEvent and fireStartConversationWithPersonEvent drop events
 * while the bus is unset.
 */
package com.ellebex.toro.client.event;

import com.ellebex.toro.client.event.GlobalEventBus.Callback;
import com.ellebex.toro.client.event.GlobalEventBus.EventPayload;
import com.ellebex.toro.client.event.GlobalEventBus.GlobalEvent;
import com.ellebex.toro.common.presentation.client.ErrorHandlingAsyncCallback;
import com.ellebex.toro.util.client.LoggingUtil;

import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.presentation.client.events.ToggleJustContextSearchEvent;
import de.braretix.onx.common.shared.i18n.DateFormatter;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.presentation.client.EntityChangedEvent;
import de.braretix.onx.container.presentation.client.EntityClientFactory;
import de.braretix.onx.container.presentation.client.EntityVersionClientFactory;
import de.braretix.onx.container.presentation.client.presenter.EntityReleaseStatePopupPresenter;
import de.braretix.onx.container.presentation.client.ui.design.ThemeClientFactory;
import de.braretix.onx.container.shared.model.DefaultItemIdVisitor;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityVersionId;
import de.braretix.onx.container.shared.model.EntityVersionReviewData;
import de.braretix.onx.container.shared.model.ItemId;
import de.braretix.onx.conversation.presentation.client.NgConversationHandler;
import de.braretix.onx.conversation.presentation.client.events.ChatBarClosedEvent;
import de.braretix.onx.conversation.presentation.client.events.ChatBarOpenedEvent;
import de.braretix.onx.conversation.presentation.client.events.ConversationChangedEvent;
import de.braretix.onx.design.shared.model.ThemeId;
import de.braretix.onx.person.presentation.client.ui.ReviewsView;
import de.braretix.onx.person.presentation.client.ui.presenter.DeclinedReviewsPresenter;
import de.braretix.onx.person.presentation.client.ui.presenter.PublishedReviewsPresenter;

import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Establish a connection between the client event manager and the global event bus.
 */
@ParametersAreNonnullByDefault
public class GlobalEventManager
{
  /**
   * Lazily created by getInstance; the private constructor is used nowhere else, so every caller
   * of getInstance shares this object.
   */
  private static GlobalEventManager _instance;

  /**
   * Null until init runs; the guarded fire methods check it to decide whether to drop an event.
   */
  private GlobalEventBus _eventBus;

  private ThemeClientFactory _themeClientFactory;

  private EntityClientFactory _entityClientFactory;

  /**
   * Read when a version release popup event arrives, both to load the review data and to build the
   * popup presenter.
   */
  private EntityVersionClientFactory _entityVersionClientFactory;

  /**
   * Passed to each review popup presenter built in registerEventHandler.
   */
  private DateFormatter _dateFormatter;

  private GlobalEventManager()
  {
  }

  @Nonnull
  public static GlobalEventManager getInstance()
  {
    // Creation doesn't call init, so an instance fetched before init has no bus and its guarded
    // fire methods discard events.
    if (_instance == null) {
      _instance = new GlobalEventManager();
    }
    return _instance;
  }

  /**
   * _eventBus must be assigned before the register calls, because they call addEventHandler on it
   * right away or fire on it from their listeners. Each call registers new listener objects on
   * both buses, and nothing here removes those added by an earlier call.
   */
  public void init(GlobalEventBus eventBus, ClientFactory clientFactory)
  {
    _eventBus = eventBus;
    _themeClientFactory = clientFactory.themeClientFactory();
    _entityClientFactory = clientFactory.entityFactory();
    _entityVersionClientFactory = clientFactory.entityVersionFactory();
    _dateFormatter = clientFactory.dateFormatter();

    final EventManager eventManager = clientFactory.eventManager();
    registerJustContextNavigationHandlers(eventManager);
    registerConversationChangedEventHandlers(eventManager);
    registerEventHandler(clientFactory);
    registerItemChangedEvent(eventManager);
  }

  private void registerItemChangedEvent(final EventManager eventManager)
  {
    // Only entity ids lead to a local EntityChangedEvent; every other item kind ends in
    // visitDefault and is ignored.
    _eventBus.addEventHandler(GlobalEvent.ITEM_UPDATED_EVENT, (eventName, payload) -> {
      // The payload's string form is parsed as an item id; a null result is treated as unparsable
      // and only logged at debug level, so such payloads never reach the visitor.
      final ItemId itemId = ItemId.parseSafe(payload.toString());
      if (itemId != null) {
        itemId.accept(new DefaultItemIdVisitor<Optional<Object>>() {
          @Override
          public Optional<Object> visit(EntityId entityId)
          {
            // Re-published on the EventManager captured from init, with null as the second
            // constructor argument, so local listeners for EntityChangedEvent learn of changes
            // reported through the global bus.
            eventManager.handleEvent(new EntityChangedEvent(entityId, null));
            return Optional.empty();
          }

          @Override
          public Optional<Object> visitDefault(@Nonnull ItemId item)
          {
            return Optional.empty();
          }
        });
      } else {
        LoggingUtil.debug("could not parse itemId ", payload.toString());
      }
    });
  }

  private void registerEventHandler(ClientFactory clientFactory)
  {
    _eventBus.addEventHandler(GlobalEvent.CHAT_BAR_STATUS_CHANGED_EVENT, (eventName, payload) -> {
      // The payload's string form decides the state: exactly "opened" fires ChatBarOpenedEvent,
      // and any other string fires ChatBarClosedEvent.
      if ("opened".equals(payload.toString())) {
        // Unlike the item handler, this looks up clientFactory.eventManager() again on every event
        // instead of reusing a captured manager.
        clientFactory.eventManager().handleEvent(ChatBarOpenedEvent.INSTANCE);
      } else {
        clientFactory.eventManager().handleEvent(ChatBarClosedEvent.INSTANCE);
      }
    });

    // The three popup handlers share one flow: parse the payload string as an EntityVersionId,
    // skip the event if that yields null, fetch the version's review data asynchronously, and on
    // success open a popup presenter. They differ only in the presenter built: release state,
    // declined reviews or published reviews.
    _eventBus.addEventHandler(GlobalEvent.OPEN_VERSION_RELEASE_REQUEST_POPUP,
                              (eventName, payload) -> {

                                final EntityVersionId entityVersionId = EntityVersionId.parse(payload.toString());
                                if (entityVersionId != null) {
                                  // The request is asynchronous, so the popup appears only after
                                  // the data arrives; only the success path is written here, and
                                  // failures are left to ErrorHandlingAsyncCallback's own
                                  // handling.
                                  _entityVersionClientFactory.controller().getVersionReviewData(entityVersionId,
                                                                                                new ErrorHandlingAsyncCallback<EntityVersionReviewData>()
                                                                                                {

                                                                                                  @Override
                                                                                                  public void handleSuccess(EntityVersionReviewData result)
                                                                                                  {
                                                                                                    // A null result shows no popup.
                                                                                                    if (result != null) {
                                                                                                      final ReviewsView.Presenter presenter =
                                                                                                          new EntityReleaseStatePopupPresenter(_entityVersionClientFactory,
                                                                                                                                               _dateFormatter,
                                                                                                                                               result,
                                                                                                                                               new ReviewsView.PopupClosedCallback()
                                                                                                                                               {

                                                                                                                                                 // The close callback ignores actionPerformed, so
                                                                                                                                                 // closing the popup, whether or not an action was
                                                                                                                                                 // taken, triggers nothing further here.
                                                                                                                                                 @Override
                                                                                                                                                 public void onClose(boolean actionPerformed)
                                                                                                                                                 {
                                                                                                                                                   // do nothing
                                                                                                                                                 }
                                                                                                                                               });
                                      presenter.show();
                                    }
                                  }
                                });
                                }
                              });

    // Same flow as the release request popup, but the fetched review data is shown with
    // DeclinedReviewsPresenter.
    _eventBus.addEventHandler(GlobalEvent.OPEN_VERSION_RELEASE_REQUEST_DECLINED_POPUP,
                              (eventName, payload) -> {
                                final EntityVersionId entityVersionId = EntityVersionId.parse(payload.toString());
                                if (entityVersionId != null) {
                                  _entityVersionClientFactory.controller().getVersionReviewData(entityVersionId,
                                                                                                new ErrorHandlingAsyncCallback<EntityVersionReviewData>()
                                                                                                {

                                                                                                  @Override
                                                                                                  public void handleSuccess(EntityVersionReviewData result)
                                                                                                  {
                                                                                                    if (result != null) {
                                                                                                      final ReviewsView.Presenter presenter =
                                                                                                          new DeclinedReviewsPresenter(_entityVersionClientFactory,
                                                                                                                                       _dateFormatter,
                                                                                                                                       result,
                                                                                                                                       new ReviewsView.PopupClosedCallback()
                                                                                                                                       {

                                                                                                                                         @Override
                                                                                                                                         public void onClose(boolean actionPerformed)
                                                                                                                                         {
                                                                                                                                           // do nothing
                                                                                                                                         }
                                                                                                                                       });
                                        presenter.show();
                                      }
                                    }
                                  });
                                }
                              });
    // Same flow again, showing the fetched review data with PublishedReviewsPresenter.
    _eventBus.addEventHandler(GlobalEvent.OPEN_VERSION_RELEASE_REQUEST_ACCEPTED_POPUP,
                              (eventName, payload) -> {
                                final EntityVersionId entityVersionId = EntityVersionId.parse(payload.toString());
                                if (entityVersionId != null) {
                                  _entityVersionClientFactory.controller().getVersionReviewData(entityVersionId,
                                                                                                new ErrorHandlingAsyncCallback<EntityVersionReviewData>()
                                                                                                {

                                                                                                  @Override
                                                                                                  public void handleSuccess(EntityVersionReviewData result)
                                                                                                  {
                                                                                                    if (result != null) {
                                                                                                      final ReviewsView.Presenter presenter =
                                                                                                          new PublishedReviewsPresenter(_entityVersionClientFactory,
                                                                                                                                        _dateFormatter,
                                                                                                                                        result,
                                                                                                                                        new ReviewsView.PopupClosedCallback()
                                                                                                                                        {

                                                                                                                                          @Override
                                                                                                                                          public void onClose(boolean actionPerformed)
                                                                                                                                          {
                                                                                                                                            // do nothing
                                                                                                                                          }
                                                                                                                                        });
                                        presenter.show();
                                      }
                                    }
                                  });
                                }
                              });
  }

  private void registerConversationChangedEventHandlers(EventManager eventManager)
  {
    // Forwards each local conversation switch to the global bus as a
    // STORE_MOST_RECENT_HASH_FOR_APP event for the conversations app.
    eventManager.registerListener(ConversationChangedEvent.class,
                                  new EventListener<ConversationChangedEvent>()
                                  {
                                    @Override
                                    public void handleEvent(ConversationChangedEvent event)
                                    {
                                      // Changes whose source app equals
                                      // NgConversationHandler.NG_APP_NAME are not forwarded.
                                      if (!NgConversationHandler.NG_APP_NAME.equals(event.getSourceApp())) {
                                        // The payload carries appId, the simple name of
                                        // CoreApp.CONVERSATIONS, and locationHash, which is "#"
                                        // followed by the conversation token of the new
                                        // conversation id; a token T gives "#T".
                                        _eventBus.fireEvent(GlobalEvent.STORE_MOST_RECENT_HASH_FOR_APP,
                                                            EventPayload.create().set("appId",
                                                                                      CoreApp.CONVERSATIONS.getSimpleName()).set("locationHash",
                                                                                                                                 "#" + NgConversationHandler.conversationToken(
                                                                                                                                     event.getNewConversationId())));
                                      }
                                    }
                                  });
  }

  private void registerJustContextNavigationHandlers(EventManager eventManager)
  {
    // Each local toggle is re-fired globally with the event's isOpen() value under the key "open".
    // This goes straight to _eventBus, which init has already set by the time the listener is
    // registered.
    eventManager.registerListener(ToggleJustContextSearchEvent.class,
                                  event -> _eventBus.fireEvent(GlobalEvent.TOGGLE_JUST_CONTEXT_SEARCH_EVENT,
                                                               EventPayload.create().set("open", event.isOpen())));
  }

  public void fireEvent(GlobalEvent ev, @Nullable EventPayload payload)
  {
    // Nothing is queued: events fired before init are lost, not delivered later.
    if (_eventBus == null) {
      // The event bus is not set yet.
      // This is a sign, that the global event manager is not yet initialized but we already fire events on it.
      // With this situations we simply take the events and silently discard them.
      return;
    }
    // The payload may be null, as for the wiki link activate and deactivate events, and is passed
    // on to the JS bus unchanged.
    _eventBus.fireEvent(ev, payload);
  }

  public void fireStartConversationWithPersonEvent(PersonId personId)
  {
    if (_eventBus == null) {
      // The event bus is not set yet.
      // This is a sign, that the global event manager is not yet initialized but we already fire events on it.
      // With this situations we simply take the events and silently discard them.
      return;
    }
    // The person id is converted to its profile id and sent as a string under "profileId".
    _eventBus.fireEvent(GlobalEvent.START_CHAT_WITH_PERSON_EVENT,
                        EventPayload.create().set("profileId", personId.asProfileId().asString()));
  }

  @CheckForNull
  private static String toString(@CheckForNull ThemeId themeId)
  {
    if (themeId == null) {
      return null;
    }
    return "THEME," + themeId.toString();
  }

  private void fireEventWithThemeId(GlobalEvent event, @Nullable String themeId)
  {
    _eventBus.fireEvent(event, EventPayload.create().set("themeId", themeId));
  }

  public void fireRenderWikiEditLink(String componentName, Callback clickCallback, String name, int position)
  {
    // Goes through fireEvent, so it is dropped before init. EventPayload.set stores the click
    // callback as a JS function, so page code can call back into Java when the link is clicked;
    // name and position travel alongside the component key.
    fireEvent(GlobalEvent.RENDER_WIKI_EDIT_LINK,
              EventPayload.create().set("component",
                                        componentName).set("callback",
                                                           clickCallback).set("name", name).set("position", position));
  }

  public void fireDeactivateWikiEditLink()
  {
    // Sent without a payload; the event name alone carries the request.
    fireEvent(GlobalEvent.DEACTIVATE_WIKI_EDIT_LINK, null);
  }

  public void fireActivateWikiEditLink()
  {
    fireEvent(GlobalEvent.ACTIVATE_WIKI_EDIT_LINK, null);
  }

  public void fireLockWikiEditLink(String componentName, boolean locked)
  {
    // The payload holds the component key and the locked flag.
    fireEvent(GlobalEvent.LOCK_WIKI_EDIT_LINK, EventPayload.create().set("component", componentName).set("locked", locked));
  }

  public void fireRemoveWikiEditLink(String componentName)
  {
    // Routes through getInstance rather than this; because the private constructor is used only by
    // getInstance, both are the same object, so the effect matches calling fireEvent directly,
    // including the drop before init.
    GlobalEventManager
        .getInstance()
        .fireEvent(GlobalEvent.REMOVE_WIKI_EDIT_LINK, EventPayload.create().set("component", componentName));
  }

  public void fireAdjustEntityScrollPosition(int extraOffset)
  {
    // The offset is sent under "extraOffset", and like the other wiki and scroll events it is
    // dropped if init hasn't run.
    fireEvent(GlobalEvent.ADJUST_ENTITY_SCROLL_POSITION,
              EventPayload.create().set("extraOffset", extraOffset));
  }
}
