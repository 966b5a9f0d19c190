package de.braretix.onx.container.presentation.client;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.presentation.client.events.ClientEvent;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityType;

/**
 * Something happened to an entity; its type is known only when the sender knows it. The
 * listeners tell the events apart by their class.
 */
@ParametersAreNonnullByDefault
public abstract class EntityEvent implements ClientEvent {

  private final EntityId _entityId;

  @Nullable
  private final EntityType _entityType;

  /**
   * Protected: only subclasses are created, and listeners tell them apart by class.
   */
  protected EntityEvent(final EntityId entityId, @Nullable final EntityType entityType) {
    _entityId = entityId;
    _entityType = entityType;
  }

  @Nonnull
  public EntityId getEntityId() {
    return _entityId;
  }

  /**
   * Null when the sender did not know the type, so callers must check.
   */
  @CheckForNull
  public EntityType getEntityType() {
    return _entityType;
  }
}
