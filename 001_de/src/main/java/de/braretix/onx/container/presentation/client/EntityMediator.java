/*
 * Acts as the client-side singleton through which entity service calls pass. It holds the GWT RPC
 * proxy for the entity controller and forwards most calls to it unchanged. It also tracks the
 * current entity id, the current layout entity id and the previously current id. The details of
 * the current entity sit in a one-slot cache: getDetailsById fills it, setCurrentEntityId clears
 * it on a change, and a successful updateEntityTitle clears it too. App lookups by global id go
 * through a bounded cache, and a details request refused for visibility raises an
 * EntityDetailsNotVisibleEvent on the shared event manager.
 */
package de.braretix.onx.container.presentation.client;

import com.ellebex.toro.common.presentation.client.ErrorHandlingAsyncCallback;
import com.ellebex.toro.common.shared.util.UrlUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.presentation.client.model.JsPromise;
import de.braretix.onx.common.presentation.client.model.Promise;
import de.braretix.onx.common.shared.model.ListAndCount;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.Action;
import de.braretix.onx.container.presentation.shared.EntityController;
import de.braretix.onx.container.presentation.shared.EntityControllerAsync;
import de.braretix.onx.container.shared.model.BreadCrumbViewData;
import de.braretix.onx.container.shared.model.ComponentPositionConfig;
import de.braretix.onx.container.shared.model.DefaultEntityBaseData;
import de.braretix.onx.container.shared.model.EntityBadgeWithRole;
import de.braretix.onx.container.shared.model.EntityBaseData;
import de.braretix.onx.container.shared.model.EntityDetails;
import de.braretix.onx.container.shared.model.EntityDetailsNotVisibleException;
import de.braretix.onx.container.shared.model.EntityExtendedData;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityInfo;
import de.braretix.onx.container.shared.model.EntityInfoTabPrivacySettings;
import de.braretix.onx.container.shared.model.EntityStatistics;
import de.braretix.onx.container.shared.model.EntityTab;
import de.braretix.onx.container.shared.model.EntityTeaser;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.container.shared.model.GlobalId;
import de.braretix.onx.container.shared.model.UpdateEntityResponse;
import de.braretix.onx.container.shared.model.db.DBPrivacyType;
import de.braretix.onx.hierarchy.shared.model.EntityTreeItemData;
import de.braretix.onx.person.shared.model.PersonTeaserModel;
import de.braretix.onx.validation.shared.model.JucoConstraintViolation;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Proxy that holds a cache of the <code>EntityDetails</code> of the currently visited entity and thus avoids
 * redundant requests for them. It also caches the app for global ids and fires an event when entity details are
 * not visible.
 */
@SuppressWarnings("WeakerAccess")
public final class EntityMediator implements EntityControllerAsync {
  /**
   * Created eagerly; the constructor is private, so getInstance is the only way in, and all
   * callers share the cached state held here.
   */
  private static final EntityMediator INSTANCE = new EntityMediator();
  /**
   * Shared event manager that receives the not-visible event raised in getDetailsById.
   */
  private static final EventManager EVENT_MANAGER = ClientFactoryImpl.INSTANCE.eventManager();

  /**
   * Generated RPC proxy to which the forwarding methods delegate.
   */
  private final EntityControllerAsync _service;
  /**
   * Holds the previous current id, recorded only when setCurrentEntityId switches between two
   * different non-null ids; it is null until the first such switch.
   */
  private EntityId _lastChangedEntityId;
  /**
   * getDetailsById compares each reply against this id to decide whether to cache it, and
   * getCurrentEntityCached loads this id when the cache is empty.
   */
  private EntityId _currentEntityId;
  /**
   * Stored and returned only; no method here derives it or uses it for caching.
   */
  private EntityId _currentLayoutEntityId;
  /**
   * Serves as cache for already requested entity details of the current entity. Reset after navigation into a
   * different entity.
   */
  private EntityDetails _currentEntityCache;

  /**
   * Holds at most 100 entries, evicting some as it reaches that size; a concurrency level of 1
   * sizes it for a single accessing thread. Only non-null apps are stored.
   */
  private final Cache<GlobalId, CoreApp> _appForGlobalIdCache = CacheBuilder.newBuilder().maximumSize(100).concurrencyLevel(1).build();


  /**
   * Creates the RPC proxy through GWT deferred binding and points it at the controller URL, which
   * has to be set before any call goes out.
   */
  private EntityMediator() {
    _service = GWT.create(EntityController.class);
    UrlUtil.setRemoteServiceUrl(_service, EntityController.URL);
  }

  @Nonnull
  public static EntityMediator getInstance() {
    return INSTANCE;
  }


  /**
   * Wraps a callback so that a successful call drops the cached current entity details before the
   * caller's onSuccess runs; a getCurrentEntityCached call from inside onSuccess therefore
   * refetches. Failures pass straight through and leave the cache intact.
   */
  private <E> AsyncCallback<E> withClearCache(final AsyncCallback<E> callback) {
    return new AsyncCallback<E>() {

      @Override
      public void onFailure(final Throwable caught) {
        callback.onFailure(caught);

      }

      @Override
      public void onSuccess(final E result) {
        _currentEntityCache = null; // clear the detail cache
        callback.onSuccess(result);

      }
    };
  }

  // Basic service methods
  @Override
  public void createEntity(final EntityBaseData entityBaseData, final EntityId parentId, final AsyncCallback<EntityId> callback) {
    // Creation leaves the details cache and the current id untouched.
    _service.createEntity(entityBaseData, parentId, callback);
  }

  @Override
  public void deleteEntity(final EntityId id, final AsyncCallback<Void> callback) {
    // Deletion touches neither the cached details nor the current id.
    _service.deleteEntity(id, callback);
  }

  /**
   * Always asks the server and never reads the cache; it only writes to it. A reply is cached only
   * if its id equals the current id when the reply arrives. Example: current id A, a request for
   * B, then the current id is set to B before the reply comes; the reply is cached as B's details.
   * If the current id is still A, the reply is passed on uncached.
   */
  @Override
  public void getDetailsById(final EntityId id, final AsyncCallback<EntityDetails> callback) {
    _service.getDetailsById(id, new AsyncCallback<EntityDetails>() {
      @Override
      public void onFailure(final Throwable e) {
        // The event fires before the caller's onFailure, so listeners run first, and the failure
        // is still passed on.
        if (e instanceof EntityDetailsNotVisibleException) {
          EVENT_MANAGER.handleEvent(new EntityDetailsNotVisibleEvent(id));
        }
        callback.onFailure(e);
      }

      @Override
      public void onSuccess(final EntityDetails details) {
        if (id.equals(_currentEntityId)) {
          _currentEntityCache = details; // save the details in cache
        }
        callback.onSuccess(details);
      }
    });
  }

  /**
   * Returns the details of the current entity from the cache if present, otherwise requests them via
   * {@link #getDetailsById(EntityId, AsyncCallback)}.
   * The cache is cleared if the current entity changes during navigation.
   *
   * @param callback
   *   handles result of entity details request
   */
  public void getCurrentEntityCached(@Nonnull final AsyncCallback<EntityDetails> callback) {
    // A non-null cache is delivered synchronously through onSuccess, with no request sent.
    if (_currentEntityCache != null) {
      callback.onSuccess(_currentEntityCache);
    } else { // no details cached yet
      getDetailsById(_currentEntityId, callback);
    }
  }

  /**
   * Adapts the callback API to a promise: the current entity goes through the cache, any other id
   * goes straight to the server. With no current id set, equals against null is false, so the
   * server path is taken.
   */
  @Nonnull
  public Promise<EntityDetails, Throwable> getDetailsById(@Nonnull final EntityId id) {
    return JsPromise.create((resolve, reject) -> {
      final AsyncCallback<EntityDetails> callback = JsPromise.createPromiseAsyncCallback(resolve, reject);
      if (id.equals(getCurrentEntityId())) {
        getCurrentEntityCached(callback);
      } else {
        getDetailsById(id, callback);
      }
    });
  }

  @Override
  public void getInfoById(final EntityId id, final AsyncCallback<EntityInfo> callback) {
    _service.getInfoById(id, callback);
  }

  @Override
  public void getInfoMapByIds(final ImmutableSet<EntityId> ids, final AsyncCallback<ImmutableMap<EntityId, EntityInfo>> callback) {
    _service.getInfoMapByIds(ids, callback);
  }

  @Override
  public void updateEntityBaseData(final EntityBaseData entityBaseData, final boolean notifyMemberDataChange, final AsyncCallback<UpdateEntityResponse> callback) {
    _service.updateEntityBaseData(entityBaseData, notifyMemberDataChange, callback);
  }

  @Override
  public void updateEntityDescription(final EntityId entityId,
                                      final String description,
                                      final boolean notifyMemberDataChange,
                                      final AsyncCallback<UpdateEntityResponse> callback) {
    _service.updateEntityDescription(entityId, description, notifyMemberDataChange, callback);
  }

  @Override
  public void setEntityComponentPositions(final EntityId id,
                                          final ImmutableList<ComponentPositionConfig> positions,
                                          final AsyncCallback<Void> callback) {
    _service.setEntityComponentPositions(id, positions, callback);
  }

  @Override
  public void getBadgesByEntityTypeAndPerson(final EntityType type, final PersonId personId, final int offset, final int limit,
                                             final AsyncCallback<ListAndCount<EntityBadgeWithRole>> callback) {
    // Offset and limit are passed through for paging, with no checks made here.
    _service.getBadgesByEntityTypeAndPerson(type, personId, offset, limit, callback);
  }

  /**
   * Stays null until setCurrentEntityId has switched from one non-null id to a different one.
   */
  public EntityId getLastChangedEntityId() {
    return _lastChangedEntityId;
  }

  public EntityId getCurrentEntityId() {
    return _currentEntityId;
  }

  /**
   * The cache is cleared when the id is set to null or switched to another id; the previous id is
   * remembered only when switching between two non-null, different ids.
   */
  public void setCurrentEntityId(@Nullable final EntityId currentEntityId) {
    final EntityId oldId = _currentEntityId;
    _currentEntityId = currentEntityId;
    // Setting null clears the cache, so an id set after it never gets the details of the id before
    // it; setting the first id keeps the last changed id unchanged.
    if (_currentEntityId == null) {
      _currentEntityCache = null; // clear cache
    }
    // Example: A then B records A as last changed and clears the cache. A then A keeps both. A
    // then null clears the cache but keeps the last changed id. null then B only sets B.
    if (oldId != null && _currentEntityId != null) {
      if (!oldId.equals(_currentEntityId)) {
        _currentEntityCache = null; // clear cache
        _lastChangedEntityId = oldId;
      }
    }
  }

  @Override
  public void breadcrumb(final GlobalId itemId, final EntityId currentEntityId, final EntityId currentLayoutEntityId, final AsyncCallback<BreadCrumbViewData> callback) {
    _service.breadcrumb(itemId, currentEntityId, currentLayoutEntityId, callback);
  }

  @Override
  public void deleteIcon(final EntityId id, final AsyncCallback<Void> callback) {
    _service.deleteIcon(id, callback);
  }

  @Override
  public void deleteLogo(final EntityId id, final AsyncCallback<Void> callback) {
    _service.deleteLogo(id, callback);
  }

  /**
   * Both deleteSlideshowImage overloads forward to the same service call; this one accepts the
   * error-handling callback type.
   */
  @ParametersAreNonnullByDefault
  public void deleteSlideshowImage(final EntityId id, final ErrorHandlingAsyncCallback<Void> callback) {
    _service.deleteSlideshowImage(id, callback);
  }

  /**
   * Does the same as saveEntityExtendedData under another name.
   */
  @ParametersAreNonnullByDefault
  public void saveEntityPrivacy(final EntityExtendedData privacySettings, final AsyncCallback<Void> callback) {
    _service.saveEntityExtendedData(privacySettings, callback);
  }

  /**
   * Kept independently of the current entity id; changing it clears nothing.
   */
  public EntityId getCurrentLayoutEntityId() {
    return _currentLayoutEntityId;
  }

  public void setCurrentLayoutEntityId(final EntityId currentLayoutEntityId) {
    _currentLayoutEntityId = currentLayoutEntityId;
  }

  @Override
  public void getInfoForTypes(final ImmutableSet<EntityType> types, final int offset, final int limit, final AsyncCallback<ListAndCount<EntityInfo>> callback) {
    // Offset and limit page the results, which come back with a total count.
    _service.getInfoForTypes(types, offset, limit, callback);
  }

  @Override
  public void getParentSuggestionsForType(final EntityId childId, final ImmutableSet<EntityType> parentTypes, final ImmutableSet<EntityId> selectedParents,
                                          final int offset, final int numberOfResults,
                                          final AsyncCallback<ListAndCount<EntityInfo>> callback) {
    _service.getParentSuggestionsForType(childId, parentTypes, selectedParents, offset, numberOfResults, callback);
  }

  /**
   * The child id may be null, as its annotation allows; it is forwarded unchanged together with
   * the child type.
   */
  @Override
  public void checkParentEntityAssigmentAllowed(@Nullable final EntityId childEntityId, final EntityType childType,
                                                final EntityId parentEntityId, final AsyncCallback<Void> callback) {
    _service.checkParentEntityAssigmentAllowed(childEntityId, childType, parentEntityId, callback);
  }

  @Override
  public void getDirectChildEntityTree(final EntityId parentId, final ImmutableSet<EntityType> typesForTree,
                                       final AsyncCallback<ImmutableList<EntityTreeItemData>> callback) {
    _service.getDirectChildEntityTree(parentId, typesForTree, callback);
  }

  @Override
  public void getEntityTreeWithParentNodeByEntityId(final EntityId id, final ImmutableSet<EntityType> treeEntityTypes,
                                                    final AsyncCallback<ImmutableList<EntityTreeItemData>> callback) {
    _service.getEntityTreeWithParentNodeByEntityId(id, treeEntityTypes, callback);
  }

  @Override
  public void mayRegister(final EntityId id, final AsyncCallback<Boolean> callback) {
    _service.mayRegister(id, callback);
  }

  @Override
  public void getPrivacySelectedAuthorityNames(final EntityId id, final DBPrivacyType type, final AsyncCallback<ImmutableSet<String>> callback) {
    _service.getPrivacySelectedAuthorityNames(id, type, callback);
  }

  @Override
  public void defaultNewEntity(final EntityId parentId,
                               final EntityType entityType,
                               final String defaultName,
                               final Date defaultDate,
                               final AsyncCallback<DefaultEntityBaseData> callback) {
    _service.defaultNewEntity(parentId, entityType, defaultName, defaultDate, callback);
  }


  @Override
  public void validateEntityBaseData(final EntityBaseData baseData,
                                     final AsyncCallback<ImmutableSet<JucoConstraintViolation>> callback) {
    _service.validateEntityBaseData(baseData, callback);
  }

  @Override
  @Deprecated
  public void getPersonTeaserModelsForDynamicAttributes(final ImmutableSet<PersonId> ids,
                                                        final AsyncCallback<Map<PersonId, PersonTeaserModel>> callback) {
    // Still forwarded to the service despite the deprecation.
    _service.getPersonTeaserModelsForDynamicAttributes(ids, callback);
  }

  @Override
  public void getAdminInheritanceParentsByEntityId(final EntityId id,
                                                   final boolean includeOwnEntity,
                                                   final AsyncCallback<ImmutableList<EntityInfo>> callback) {
    _service.getAdminInheritanceParentsByEntityId(id, includeOwnEntity, callback);
  }

  @Override
  public void getMemberInheritanceParentsByEntityId(final EntityId id,
                                                    final boolean includeOwnEntity,
                                                    final AsyncCallback<ImmutableList<EntityInfo>> callback) {
    _service.getMemberInheritanceParentsByEntityId(id, includeOwnEntity, callback);
  }
  

  @Override
  public void getAllowedEntitySearchActions(final EntityId entityId, final AsyncCallback<ImmutableSet<Action>> callback) {
    _service.getAllowedEntitySearchActions(entityId, callback);
  }

  @Override
  public void deleteSlideshowImage(final EntityId id, final AsyncCallback<Void> callback) {
    _service.deleteSlideshowImage(id, callback);
  }

  @Override
  public void saveEntityExtendedData(final EntityExtendedData privacySettings, final AsyncCallback<Void> callback) {
    _service.saveEntityExtendedData(privacySettings, callback);
  }

  @Override
  public void getAllowedEntitySearchActions(final ImmutableSet<EntityId> entities, final AsyncCallback<HashMap<EntityId, ImmutableSet<Action>>> cb) {
    _service.getAllowedEntitySearchActions(entities, cb);
  }

  /**
   * The only forwarding call wrapped with withClearCache, so a successful title change drops the
   * cached details and the next getCurrentEntityCached call refetches them.
   */
  @Override
  public void updateEntityTitle(EntityId entityId, String newTitle, AsyncCallback<Void> callback) {
    _service.updateEntityTitle(entityId, newTitle, withClearCache(callback));
  }

  @Override
  public void getTeaser(EntityId entityId, AsyncCallback<EntityTeaser> callback) {
    _service.getTeaser(entityId, callback);
  }

  @Override
  public void getTeaser(ImmutableSet<EntityId> entityIds, AsyncCallback<HashMap<EntityId, EntityTeaser>> callback) {
    _service.getTeaser(entityIds, callback);
  }

  @Override
  public void getStatisticsById(final EntityId entityId, final AsyncCallback<EntityStatistics> callback) {
    _service.getStatisticsById(entityId, callback);
  }

  @Override
  public void getEntityInfoTabPrivacySettings(EntityId entityId, AsyncCallback<EntityInfoTabPrivacySettings> callback) {
    _service.getEntityInfoTabPrivacySettings(entityId, callback);
  }

  @Override
  public void getEntityAnchors(EntityId entityId, AsyncCallback<ImmutableSet<String>> callback) {
    _service.getEntityAnchors(entityId, callback);
  }

  @Override
  public void getEntityAnchors(ImmutableSet<EntityId> entities, AsyncCallback<HashMap<EntityId, ImmutableSet<String>>> callback) {
    _service.getEntityAnchors(entities, callback);
  }

  @Override
  public void getTabForHash(EntityId entityId, String hash, AsyncCallback<EntityTab> callback) {
    _service.getTabForHash(entityId, hash, callback);
  }

  /**
   * Serves a cached app synchronously. Otherwise it asks the server and caches only non-null
   * results, so an id that yields null is requested again on every call. Two misses for the same
   * id each send a request, and the later reply overwrites the earlier entry.
   */
  @Override
  public void getAppForGlobalId(GlobalId globalId, AsyncCallback<CoreApp> callback) {
    final CoreApp cached = _appForGlobalIdCache.getIfPresent(globalId);
    if (cached != null) {
      callback.onSuccess(cached);
      return;
    }
    _service.getAppForGlobalId(globalId, new AsyncCallback<CoreApp>() {
      @Override
      public void onSuccess(CoreApp app) {
        if (app != null) {
          _appForGlobalIdCache.put(globalId, app);
        }
        callback.onSuccess(app);
      }

      @Override
      public void onFailure(Throwable caught) {
        callback.onFailure(caught);
      }
    });
  }

  /**
   * No cache here, unlike getAppForGlobalId; every call reaches the server.
   */
  @Override
  public void getAppForEntityType(@Nonnull EntityType entityType, @Nonnull AsyncCallback<CoreApp> callback) {
    _service.getAppForEntityType(entityType, callback);
  }
}
