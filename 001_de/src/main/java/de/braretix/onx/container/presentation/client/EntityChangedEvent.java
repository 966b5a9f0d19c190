/*
 * Signals that an entity changed, carrying its id and, when the sender knows it, its type; all
 * state and accessors come from EntityEvent.
 */
package de.braretix.onx.container.presentation.client;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityType;

/**
 * An entity changed.
 */
@ParametersAreNonnullByDefault
public final class EntityChangedEvent extends EntityEvent {

  public EntityChangedEvent(final EntityId entityId, @Nullable final EntityType entityType) {
    super(entityId, entityType);
  }
}
