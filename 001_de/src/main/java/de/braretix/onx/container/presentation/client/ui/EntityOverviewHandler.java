package de.braretix.onx.container.presentation.client.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.shared.model.EntityId;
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
    return ClientFactoryImpl.INSTANCE.historyManager()
        .createHistoryItem(HistoryToken.ENTITY, String.valueOf(entityId.getId()));
  }

  /**
   * The token of the entity's overview on the given tab, such as the entity token followed by
   * "/42/DOCUMENTS".
   */
  @Nonnull
  public static String token(final EntityId entityId, final StaticEntityTab tab) {
    return ClientFactoryImpl.INSTANCE.historyManager()
        .createHistoryItem(HistoryToken.ENTITY, String.valueOf(entityId.getId()), tab.name());
  }
}
