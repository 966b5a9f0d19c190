package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.common.shared.util.UrlUtil;
import com.google.gwt.core.client.GWT;

import de.braretix.onx.person.presentation.shared.FriendsController;
import de.braretix.onx.person.presentation.shared.FriendsControllerAsync;
import de.braretix.onx.person.presentation.shared.PersonController;
import de.braretix.onx.person.presentation.shared.PersonControllerAsync;

import javax.annotation.Nonnull;

/**
 * The client factory of the persons: their services.
 */
public class PersonClientFactory {

  private PersonControllerAsync _personController;
  private FriendsControllerAsync _friendsController;

  /** The persons' service ({@code /rpc/person}). */
  @Nonnull
  public PersonControllerAsync personController() {
    if (_personController == null) {
      _personController = GWT.create(PersonController.class);
      UrlUtil.setRemoteServiceUrl(_personController, PersonController.URL);
    }
    return _personController;
  }

  /** The contacts' service ({@code /rpc/friends}). */
  @Nonnull
  public FriendsControllerAsync friendsController() {
    if (_friendsController == null) {
      _friendsController = GWT.create(FriendsController.class);
      UrlUtil.setRemoteServiceUrl(_friendsController, FriendsController.URL);
    }
    return _friendsController;
  }
}
