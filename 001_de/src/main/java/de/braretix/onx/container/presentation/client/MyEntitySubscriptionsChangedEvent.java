/*
 * Signals that the user's subscription to an entity began or ended; it stores nothing itself and
 * hands the id and the possibly null type to EntityEvent's constructor.
 */
package de.braretix.onx.container.presentation.client;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityType;

/**
 * The user subscribed to an entity or ended a subscription.
 */
@ParametersAreNonnullByDefault
public final class MyEntitySubscriptionsChangedEvent extends EntityEvent {

  public MyEntitySubscriptionsChangedEvent(final EntityId entityId, @Nullable final EntityType entityType) {
    super(entityId, entityType);
  }
}
