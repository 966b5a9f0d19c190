package de.braretix.onx.container.presentation.client.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.container.shared.model.StaticEntityTab;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The overview page of an entity, which is not in this web app, and its history tokens.
 */
@ParametersAreNonnullByDefault
public class EntityOverviewHandler extends MissingPageHandler {

  public EntityOverviewHandler(final ClientFactory clientFactory) {
  }

  /**
   * The token of the entity's overview, such as "entity/42".
   */
  @Nonnull
  public static String token(final EntityId entityId) {
    // Uses ClientFactoryImpl.INSTANCE, not a factory passed to the constructor.
    return ClientFactoryImpl.INSTANCE.historyManager()
        .createHistoryItem(HistoryToken.ENTITY, String.valueOf(entityId.getId()));
  }

  /**
   * The token of the entity's overview on the given tab, such as the entity token followed by
   * "/42/DOCUMENTS".
   */
  @Nonnull
  public static String token(final EntityId entityId, final StaticEntityTab tab) {
    // The tab's enum constant name is the segment, so renaming a constant changes its tokens.
    return ClientFactoryImpl.INSTANCE.historyManager()
        .createHistoryItem(HistoryToken.ENTITY, String.valueOf(entityId.getId()), tab.name());
  }

  /**
   * The token of the entity's overview on the given tab, with the search context of the tab's
   * search: the context entity, then the entities above it from the top, joined by "-".
   */
  public static String token(final EntityId entityId, final StaticEntityTab tab, final SearchParameters parameters) {
    // A null context entity gives an empty segment.
    final EntityId context = parameters.getContextEntityId();
    final StringBuilder hierarchy = new StringBuilder();
    for (EntityId id : parameters.getContextHierarchy()) {
      // Ids are joined by "-" with no leading dash. For example, ids 1, 5 and 9 give "1-5-9", and
      // an empty hierarchy gives an empty segment.
      hierarchy.append(hierarchy.length() == 0 ? "" : "-").append(id.getId());
    }
    // Always passes four parameters after the kind, empty ones included, so each parameter keeps
    // its position.
    return ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.ENTITY,
        String.valueOf(entityId.getId()), tab.name(), context == null ? "" : String.valueOf(context.getId()),
        hierarchy.toString());
  }
}
