/*
 * Hands out one shared instance each of the person, login and contacts service proxies and of the
 * profile text bundle, building each on its getter's first call. Each getter checks its field for
 * null, creates the object with GWT.create and, for the three services, binds the proxy to its
 * service URL before returning it. Later calls on the same factory return that same object, so all
 * users of one factory share each proxy. The getters can be called in any order because none
 * depends on another.
 */
package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.account.presentation.client.LoginController;
import com.ellebex.toro.account.presentation.client.LoginControllerAsync;
import com.ellebex.toro.common.shared.util.UrlUtil;
import com.google.gwt.core.client.GWT;

import de.braretix.onx.person.presentation.shared.FriendsController;
import de.braretix.onx.person.presentation.shared.FriendsControllerAsync;
import de.braretix.onx.person.presentation.shared.PersonController;
import de.braretix.onx.person.presentation.shared.PersonControllerAsync;
import de.braretix.onx.person.shared.i18n.ProfileConstants;

import javax.annotation.Nonnull;

/**
 * The client factory of the persons: their services and texts, each created on first use.
 */
public class PersonClientFactory {

  /**
   * Each cached instance stays null until its getter first runs and is never reset afterwards.
   */
  private PersonControllerAsync _personController;
  private LoginControllerAsync _loginController;
  private ProfileConstants _profileConstants;
  private FriendsControllerAsync _friendsController;

  /** The persons' service at {@link PersonController#URL}. */
  @Nonnull
  public PersonControllerAsync personController() {
    if (_personController == null) {
      _personController = GWT.create(PersonController.class);
      // The URL is set only on the call that creates the proxy, and the cached proxy keeps it for
      // every later caller.
      UrlUtil.setRemoteServiceUrl(_personController, PersonController.URL);
    }
    return _personController;
  }

  /** The login service at {@link LoginController#URL}. */
  @Nonnull
  public LoginControllerAsync loginController() {
    if (_loginController == null) {
      _loginController = GWT.create(LoginController.class);
      UrlUtil.setRemoteServiceUrl(_loginController, LoginController.URL);
    }
    return _loginController;
  }

  /**
   * The text bundle needs no service URL, so GWT.create alone builds it.
   */
  @Nonnull
  public ProfileConstants profileConstants() {
    if (_profileConstants == null) {
      _profileConstants = GWT.create(ProfileConstants.class);
    }
    return _profileConstants;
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
