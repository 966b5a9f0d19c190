/*
 * Serves the login RPC on the server. logoutFromAllMobileDevices passes the given person id to the
 * frontend login service, together with the authorization context of the session's current user.
 * Spring supplies both collaborators through the constructor.
 */
package com.ellebex.toro.account.presentation.server;

import com.ellebex.toro.account.presentation.client.LoginController;

import de.braretix.onx.authorization.business.FrontendLoginService;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Server side of the client's login RPC ({@code /rpc/login}); it hands on to the
 * {@link FrontendLoginService} with the caller's authorization context.
 */
@Service
@ParametersAreNonnullByDefault
public class LoginControllerImpl implements LoginController {

  private final FrontendLoginService _frontendLoginService;
  private final SessionAuthorizationContextProvider _authorizationContextProvider;

  @Autowired
  public LoginControllerImpl(final FrontendLoginService frontendLoginService,
      final SessionAuthorizationContextProvider authorizationContextProvider) {
    _frontendLoginService = frontendLoginService;
    _authorizationContextProvider = authorizationContextProvider;
  }

  @Override
  public void logoutFromAllMobileDevices(final PersonId personId) {
    // The context is fetched anew on each call, so it is the context of whoever makes this
    // request. This method does no check of its own on the person id it passes on.
    _frontendLoginService.loggedOutFromAllMobileDevices(personId,
        _authorizationContextProvider.getAuthorizationContextForCurrentUser());
  }
}
