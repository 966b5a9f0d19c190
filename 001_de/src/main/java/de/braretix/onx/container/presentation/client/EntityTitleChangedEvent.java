/*
 * Signals that an entity's title changed; it only passes the id and the optional type up to
 * EntityEvent, so its class alone sets it apart.
 */
package de.braretix.onx.container.presentation.client;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityType;

/**
 * The title of an entity changed.
 */
@ParametersAreNonnullByDefault
public final class EntityTitleChangedEvent extends EntityEvent {

  public EntityTitleChangedEvent(final EntityId entityId, @Nullable final EntityType entityType) {
    super(entityId, entityType);
  }
}
