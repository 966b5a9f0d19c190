package com.ellebex.toro.account.presentation.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.util.HistoryToken;

import javax.annotation.Nonnull;

/**
 * The page of the start page (home), which is not in this web app.
 */
public final class StartPageHandler extends MissingPageHandler {

  /**
   * The only instance; the private constructor keeps it so.
   */
  public static final StartPageHandler INSTANCE = new StartPageHandler();

  private StartPageHandler() {
  }

  @Nonnull
  public static String token() {
    // No parameters, so the token is just the token id of HOME.
    return ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.HOME);
  }
}
