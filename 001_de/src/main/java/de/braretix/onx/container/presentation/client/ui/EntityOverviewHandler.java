package de.braretix.onx.container.presentation.client.ui;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.StaticEntityTab;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The history tokens of an entity's overview page.
 */
@ParametersAreNonnullByDefault
public class EntityOverviewHandler {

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
