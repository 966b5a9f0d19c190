package de.braretix.onx.container.presentation.client;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityType;

/**
 * An entity was deleted, or the user's role in it changed.
 */
@ParametersAreNonnullByDefault
public final class EntityDeletedOrMemberRoleChangedEvent extends EntityEvent {

  /**
   * One event covers both cases, so listeners cannot tell a deletion from a role change by this
   * event.
   */
  public EntityDeletedOrMemberRoleChangedEvent(final EntityId entityId, @Nullable final EntityType entityType) {
    super(entityId, entityType);
  }
}
