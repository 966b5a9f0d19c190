/*
 * Client-side mirror of EntityController for GWT RPC. Each method has the same name and parameters
 * as its synchronous twin, followed by an AsyncCallback typed with that twin's return type: boxed
 * for primitives and Void for void. Calls return at once. The reply comes later through the
 * callback's onSuccess, and any failure, including exceptions the server method declares, comes
 * through onFailure. Keeping the two interfaces in step is required, since GWT matches them method
 * by method when it builds the proxy.
 */
package de.braretix.onx.container.presentation.shared;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.common.shared.model.ListAndCount;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.Action;
import de.braretix.onx.container.shared.model.BreadCrumbViewData;
import de.braretix.onx.container.shared.model.ComponentPositionConfig;
import de.braretix.onx.container.shared.model.DefaultEntityBaseData;
import de.braretix.onx.container.shared.model.EntityBadgeWithRole;
import de.braretix.onx.container.shared.model.EntityBaseData;
import de.braretix.onx.container.shared.model.EntityDetails;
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

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Async counterpart of EntityController; GWT requires the same methods with a trailing callback.
 */
@ParametersAreNonnullByDefault
public interface EntityControllerAsync {

  /**
   * Nothing comes back from this call itself; code that needs the new id must continue inside the
   * callback.
   */
  void createEntity(EntityBaseData entityBaseData, EntityId parentId, AsyncCallback<EntityId> callback);

  /**
   * Void callback: onSuccess gets null, which only signals that the deletion completed.
   */
  void deleteEntity(EntityId id, AsyncCallback<Void> callback);

  /**
   * EntityDetailsNotVisibleException, declared on the synchronous method, arrives in onFailure.
   * Callers must handle it there instead of catching it around this call.
   */
  void getDetailsById(EntityId id, AsyncCallback<EntityDetails> callback);

  void getInfoById(EntityId id, AsyncCallback<EntityInfo> callback);

  /**
   * The callback type repeats getInfoMapByIds exactly, ImmutableMap included; a different generic
   * type here would break the match with the synchronous interface.
   */
  void getInfoMapByIds(ImmutableSet<EntityId> ids, AsyncCallback<ImmutableMap<EntityId, EntityInfo>> callback);

  /**
   * notifyMemberDataChange stays a primitive boolean, because only return types are boxed into the
   * callback.
   */
  void updateEntityBaseData(EntityBaseData entityBaseData, boolean notifyMemberDataChange, AsyncCallback<UpdateEntityResponse> callback);

  void updateEntityDescription(EntityId entityId, String description, boolean notifyMemberDataChange, AsyncCallback<UpdateEntityResponse> callback);

  void setEntityComponentPositions(EntityId id, ImmutableList<ComponentPositionConfig> positions, AsyncCallback<Void> callback);

  /**
   * Paging arguments keep their order and primitive int type from the synchronous method.
   */
  void getBadgesByEntityTypeAndPerson(EntityType type, PersonId personId, int offset, int limit, AsyncCallback<ListAndCount<EntityBadgeWithRole>> callback);

  /**
   * Both nullable ids keep the same annotation as the synchronous twin, so passing null is allowed
   * here too.
   */
  void breadcrumb(GlobalId itemId, @Nullable EntityId currentEntityId, @Nullable EntityId currentLayoutEntityId, AsyncCallback<BreadCrumbViewData> callback);

  void deleteIcon(EntityId id, AsyncCallback<Void> callback);

  void deleteLogo(EntityId id, AsyncCallback<Void> callback);

  void getInfoForTypes(ImmutableSet<EntityType> types, int offset, int limit, AsyncCallback<ListAndCount<EntityInfo>> callback);

  void getParentSuggestionsForType(EntityId childId, ImmutableSet<EntityType> parentTypes, ImmutableSet<EntityId> selectedParents, int offset, int numberOfResults, AsyncCallback<ListAndCount<EntityInfo>> callback);

  /**
   * onSuccess carries nothing, so a refused assignment can only surface as onFailure.
   */
  void checkParentEntityAssigmentAllowed(@Nullable EntityId childEntityId, EntityType childType, EntityId parentEntityId, AsyncCallback<Void> callback);

  void getDirectChildEntityTree(EntityId parentId, ImmutableSet<EntityType> typesForTree, AsyncCallback<ImmutableList<EntityTreeItemData>> callback);

  void getEntityTreeWithParentNodeByEntityId(EntityId id, ImmutableSet<EntityType> treeEntityTypes, AsyncCallback<ImmutableList<EntityTreeItemData>> callback);

  /**
   * The synchronous method's boolean arrives boxed as Boolean.
   */
  void mayRegister(EntityId id, AsyncCallback<Boolean> callback);

  void getPrivacySelectedAuthorityNames(EntityId id, DBPrivacyType type, AsyncCallback<ImmutableSet<String>> callback);

  void defaultNewEntity(EntityId parentId, EntityType entityType, String defaultName, Date defaultDate, AsyncCallback<DefaultEntityBaseData> callback);

  void validateEntityBaseData(EntityBaseData baseData, AsyncCallback<ImmutableSet<JucoConstraintViolation>> callback);

  /**
   * Deprecated to match the synchronous twin.
   */
  @Deprecated
  void getPersonTeaserModelsForDynamicAttributes(ImmutableSet<PersonId> ids, AsyncCallback<Map<PersonId, PersonTeaserModel>> callback);

  void getAdminInheritanceParentsByEntityId(EntityId id, boolean includeOwnEntity, AsyncCallback<ImmutableList<EntityInfo>> callback);

  void getMemberInheritanceParentsByEntityId(EntityId id, boolean includeOwnEntity, AsyncCallback<ImmutableList<EntityInfo>> callback);

  /**
   * The first of two overloads mirroring the two synchronous getAllowedEntitySearchActions
   * methods. This one answers one id with a set of actions.
   */
  void getAllowedEntitySearchActions(EntityId entityId, AsyncCallback<ImmutableSet<Action>> callback);

  void deleteSlideshowImage(EntityId id, AsyncCallback<Void> callback);

  void saveEntityExtendedData(EntityExtendedData privacySettings, AsyncCallback<Void> callback);

  /**
   * The set overload: the callback receives a HashMap keyed by entity id instead of a single set.
   */
  void getAllowedEntitySearchActions(ImmutableSet<EntityId> entities, AsyncCallback<HashMap<EntityId, ImmutableSet<Action>>> callback);

  void updateEntityTitle(EntityId entityId, String newTitle, AsyncCallback<Void> callback);

  /**
   * Same pairing as getAllowedEntitySearchActions: one teaser for an id here, a map for a set
   * below.
   */
  void getTeaser(EntityId entityId, AsyncCallback<EntityTeaser> callback);

  void getTeaser(ImmutableSet<EntityId> entityIds, AsyncCallback<HashMap<EntityId, EntityTeaser>> callback);

  void getStatisticsById(EntityId entityId, AsyncCallback<EntityStatistics> callback);

  void getEntityInfoTabPrivacySettings(EntityId entityId, AsyncCallback<EntityInfoTabPrivacySettings> callback);

  /**
   * Same pairing again: one set of anchors for an id, a HashMap of sets for a set of ids.
   */
  void getEntityAnchors(EntityId entityId, AsyncCallback<ImmutableSet<String>> callback);

  void getEntityAnchors(ImmutableSet<EntityId> entities, AsyncCallback<HashMap<EntityId, ImmutableSet<String>>> callback);

  void getTabForHash(EntityId entityId, String hash, AsyncCallback<EntityTab> callback);

  void getAppForGlobalId(GlobalId globalId, AsyncCallback<CoreApp> callback);

  /**
   * As with getAppForGlobalId, a null CoreApp in onSuccess is a normal answer.
   */
  void getAppForEntityType(EntityType entityType, AsyncCallback<CoreApp> callback);
}
