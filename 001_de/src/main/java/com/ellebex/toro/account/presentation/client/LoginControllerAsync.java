package com.ellebex.toro.account.presentation.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Async counterpart of LoginController; GWT requires the same methods with a trailing callback.
 */
@ParametersAreNonnullByDefault
public interface LoginControllerAsync {

  /**
   * The call returns nothing, so the callback gets null on success.
   */
  void logoutFromAllMobileDevices(PersonId personId, AsyncCallback<Void> callback);
}
