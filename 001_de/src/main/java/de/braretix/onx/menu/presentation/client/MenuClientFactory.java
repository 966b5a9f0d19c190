package de.braretix.onx.menu.presentation.client;

import com.ellebex.toro.common.shared.util.UrlUtil;
import com.google.gwt.core.client.GWT;

import de.braretix.onx.menu.presentation.shared.MenuRemoteService;
import de.braretix.onx.menu.presentation.shared.MenuRemoteServiceAsync;

import javax.annotation.Nonnull;

/**
 * The client factory of the menu.
 */
public class MenuClientFactory {

  private MenuRemoteServiceAsync _remoteService;

  /** The menu service at {@link MenuRemoteService#URL}, created on first use. */
  @Nonnull
  public MenuRemoteServiceAsync remoteService() {
    // Created once and then reused; GWT client code runs on a single thread.
    if (_remoteService == null) {
      _remoteService = GWT.create(MenuRemoteService.class);
      // The URL must be set before the first call through the proxy.
      UrlUtil.setRemoteServiceUrl(_remoteService, MenuRemoteService.URL);
    }
    return _remoteService;
  }
}
