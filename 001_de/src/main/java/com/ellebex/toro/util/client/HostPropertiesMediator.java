package com.ellebex.toro.util.client;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.model.HostPropertiesBean;

import de.braretix.onx.container.shared.model.EntityDurationTimeOption;
import de.braretix.onx.container.shared.model.EntityType;

import javax.annotation.Nonnull;

/**
 * The host's switches for code that has no client factory at hand.
 */
public final class HostPropertiesMediator {

  private HostPropertiesMediator() {
  }

  /** The switches of the page's start configuration, as the client factory holds them. */
  @Nonnull
  public static HostPropertiesBean getHostPropertiesBean() {
    // Reads the shared ClientFactoryImpl.INSTANCE instead of a factory passed in.
    return ClientFactoryImpl.INSTANCE.getHostPropertiesBean();
  }

  /** The client's configuration of an entity type. */
  public static final class ClientEntityConfig {

    private final EntityDurationTimeOption _durationTimeOption;

    /**
     * Package-private, so code outside this package cannot make one.
     */
    ClientEntityConfig(final EntityDurationTimeOption durationTimeOption) {
      _durationTimeOption = durationTimeOption;
    }

    @Nonnull
    public EntityDurationTimeOption getDurationTimeOption() {
      return _durationTimeOption;
    }
  }

  /** @return the configuration of the entity type: a duration with time for the calendar's types */
  @Nonnull
  public static ClientEntityConfig getClientEntityConfig(final EntityType entityType) {
    // Each call builds a new config: types with a duration get DATE_TIME, all others OFF.
    return new ClientEntityConfig(getHostPropertiesBean().hasDuration(entityType)
        ? EntityDurationTimeOption.DATE_TIME : EntityDurationTimeOption.OFF);
  }
}
