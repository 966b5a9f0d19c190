/*
 * Client-side form of the menu RPC: each call returns at once and later hands the result, or a
 * failure, to its callback.
 */
package de.braretix.onx.menu.presentation.shared;

import com.google.common.collect.ImmutableList;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.container.shared.model.MenuCreateEntityInfo;
import de.braretix.onx.menu.presentation.shared.model.FrontendMenuLinkDefinition;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Async counterpart of MenuRemoteService; GWT requires the same methods with a trailing callback.
 */
@ParametersAreNonnullByDefault
public interface MenuRemoteServiceAsync {

  /**
   * Gets the page's content links; MenuRemoteServiceImpl answers with an empty list.
   */
  void getPageMyEntityContentLinks(
      AsyncCallback<ImmutableList<FrontendMenuLinkDefinition>> callback);

  void getPageMenuCreateEntityInfo(AsyncCallback<MenuCreateEntityInfo> callback);
}
