package com.ellebex.toro.account.presentation.client;

import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * The client's login service.
 */
@GWTRequestMapping("/login")
@ParametersAreNonnullByDefault
public interface LoginController extends RemoteService {

  /** Kept equal to the GWTRequestMapping value above. */
  String URL = "/login";

  /** Signs the person out of all their mobile devices (their push registrations go). */
  void logoutFromAllMobileDevices(PersonId personId) throws ServiceException;
}
