package com.ellebex.toro.account.presentation.ui;

import de.braretix.onx.authorization.presentation.client.LoginManager;

import javax.annotation.Nonnull;

/**
 * The client's login manager.
 */
public final class LoginManagerImpl implements LoginManager {

  private static final LoginManagerImpl INSTANCE = new LoginManagerImpl();

  private LoginManagerImpl() {
  }

  @Nonnull
  public static LoginManagerImpl getInstance() {
    return INSTANCE;
  }
}
