package com.ellebex.toro.util.client;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.model.HostPropertiesBean;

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
    return ClientFactoryImpl.INSTANCE.getHostPropertiesBean();
  }
}
