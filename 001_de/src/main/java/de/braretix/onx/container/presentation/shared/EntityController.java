/*
 * Declares the entity RPC service as GWT sees it. The server side implements these synchronous
 * signatures, and the client calls them through EntityControllerAsync. That interface must list
 * the same methods with the same parameters plus a trailing callback, or GWT rejects the pair.
 * Every argument and return type crosses the wire by GWT serialization, so each needs to be
 * serializable with a no-argument constructor, as the model classes here provide. Parameters are
 * non-null unless marked @Nullable.
 */
package de.braretix.onx.container.presentation.shared;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gwt.user.client.rpc.RemoteService;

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

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * The entity service. The mapping must match URL, which the client passes to setRemoteServiceUrl.
 * The web app keeps no entities, so nothing serves it here.
 */
@GWTRequestMapping("/entity")
@ParametersAreNonnullByDefault
public interface EntityController extends RemoteService {

  String URL = "/entity";

  /**
   * The new entity's id is the only result, so a caller that needs more of the entity must ask
   * again, for instance with getInfoById.
   */
  EntityId createEntity(EntityBaseData entityBaseData, EntityId parentId);

  /**
   * Returns nothing, so on the async side success arrives as a Void callback and any refusal can
   * only surface as a failure.
   */
  void deleteEntity(EntityId id);

  /**
   * @throws EntityDetailsNotVisibleException when the caller may not see the entity's details
   */
  EntityDetails getDetailsById(EntityId id) throws EntityDetailsNotVisibleException;

  EntityInfo getInfoById(EntityId id);

  /**
   * Batch form of getInfoById: one round trip returns the infos keyed by id, instead of one call
   * per id.
   */
  ImmutableMap<EntityId, EntityInfo> getInfoMapByIds(ImmutableSet<EntityId> ids);

  /**
   * Answers with an UpdateEntityResponse rather than void, so the caller gets the outcome of the
   * update back from this call.
   */
  UpdateEntityResponse updateEntityBaseData(EntityBaseData entityBaseData, boolean notifyMemberDataChange);

  /**
   * Same reply type and notify flag as updateEntityBaseData, but only the description travels,
   * addressed by entity id.
   */
  UpdateEntityResponse updateEntityDescription(EntityId entityId, String description, boolean notifyMemberDataChange);

  void setEntityComponentPositions(EntityId id, ImmutableList<ComponentPositionConfig> positions);

  /**
   * offset and limit select one page of badges; the answer comes wrapped in ListAndCount.
   */
  ListAndCount<EntityBadgeWithRole> getBadgesByEntityTypeAndPerson(EntityType type, PersonId personId, int offset, int limit);

  /**
   * @param currentEntityId the entity the user is in, null when in none
   * @param currentLayoutEntityId the entity whose layout the page shows, null when none
   */
  BreadCrumbViewData breadcrumb(GlobalId itemId, @Nullable EntityId currentEntityId, @Nullable EntityId currentLayoutEntityId);

  void deleteIcon(EntityId id);

  void deleteLogo(EntityId id);

  /**
   * Pages the same way as getBadgesByEntityTypeAndPerson, with offset and limit.
   */
  ListAndCount<EntityInfo> getInfoForTypes(ImmutableSet<EntityType> types, int offset, int limit);

  /**
   * Pages like getInfoForTypes, with numberOfResults in the place of limit.
   */
  ListAndCount<EntityInfo> getParentSuggestionsForType(EntityId childId, ImmutableSet<EntityType> parentTypes,
      ImmutableSet<EntityId> selectedParents, int offset, int numberOfResults);

  /**
   * @param childEntityId null for an entity not created yet
   */
  void checkParentEntityAssigmentAllowed(@Nullable EntityId childEntityId, EntityType childType, EntityId parentEntityId);

  /**
   * The type set limits which entity types the returned tree items may have;
   * getEntityTreeWithParentNodeByEntityId takes such a set too.
   */
  ImmutableList<EntityTreeItemData> getDirectChildEntityTree(EntityId parentId, ImmutableSet<EntityType> typesForTree);

  ImmutableList<EntityTreeItemData> getEntityTreeWithParentNodeByEntityId(EntityId id, ImmutableSet<EntityType> treeEntityTypes);

  /**
   * Primitive boolean here; the async mirror receives it boxed as Boolean.
   */
  boolean mayRegister(EntityId id);

  ImmutableSet<String> getPrivacySelectedAuthorityNames(EntityId id, DBPrivacyType type);

  DefaultEntityBaseData defaultNewEntity(EntityId parentId, EntityType entityType, String defaultName, Date defaultDate);

  ImmutableSet<JucoConstraintViolation> validateEntityBaseData(EntityBaseData baseData);

  /**
   * Deprecated on both interfaces. It returns a plain Map, where the other batch calls return
   * ImmutableMap or HashMap.
   */
  @Deprecated
  Map<PersonId, PersonTeaserModel> getPersonTeaserModelsForDynamicAttributes(ImmutableSet<PersonId> ids);

  /**
   * includeOwnEntity decides whether the entity given by id is part of the returned list itself;
   * the member variant below takes the same flag.
   */
  ImmutableList<EntityInfo> getAdminInheritanceParentsByEntityId(EntityId id, boolean includeOwnEntity);

  ImmutableList<EntityInfo> getMemberInheritanceParentsByEntityId(EntityId id, boolean includeOwnEntity);

  ImmutableSet<Action> getAllowedEntitySearchActions(EntityId entityId);

  void deleteSlideshowImage(EntityId id);

  void saveEntityExtendedData(EntityExtendedData privacySettings);

  /**
   * Overload of the single-entity method above. GWT RPC tells the two apart by parameter types, so
   * the async interface repeats both overloads. The reply is keyed by entity id.
   */
  HashMap<EntityId, ImmutableSet<Action>> getAllowedEntitySearchActions(ImmutableSet<EntityId> entities);

  void updateEntityTitle(EntityId entityId, String newTitle);

  EntityTeaser getTeaser(EntityId entityId);

  /**
   * Set overload of getTeaser, following the same pattern as getAllowedEntitySearchActions.
   */
  HashMap<EntityId, EntityTeaser> getTeaser(ImmutableSet<EntityId> entityIds);

  EntityStatistics getStatisticsById(EntityId entityId);

  EntityInfoTabPrivacySettings getEntityInfoTabPrivacySettings(EntityId entityId);

  ImmutableSet<String> getEntityAnchors(EntityId entityId);

  /**
   * Set overload of getEntityAnchors, following the same pattern as getAllowedEntitySearchActions.
   */
  HashMap<EntityId, ImmutableSet<String>> getEntityAnchors(ImmutableSet<EntityId> entities);

  EntityTab getTabForHash(EntityId entityId, String hash);

  /**
   * @return the app the item belongs to, or null when it belongs to none
   */
  @CheckForNull
  CoreApp getAppForGlobalId(GlobalId globalId);

  /**
   * @return the app of the entity type, or null when it belongs to none
   */
  @CheckForNull
  CoreApp getAppForEntityType(EntityType entityType);
}
