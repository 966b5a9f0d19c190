package de.braretix.onx.container.presentation.client;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.presentation.client.events.ClientEvent;
import de.braretix.onx.container.shared.model.EntityId;

/**
 * The entity service refused the details of an entity because the user may not see them.
 */
@ParametersAreNonnullByDefault
public final class EntityDetailsNotVisibleEvent implements ClientEvent {

  private final EntityId _entityId;

  /**
   * Carries only the id. It has no type and does not extend EntityEvent, so EntityEvent listeners
   * do not get it.
   */
  public EntityDetailsNotVisibleEvent(final EntityId entityId) {
    _entityId = entityId;
  }

  @Nonnull
  public EntityId getEntityId() {
    return _entityId;
  }
}
