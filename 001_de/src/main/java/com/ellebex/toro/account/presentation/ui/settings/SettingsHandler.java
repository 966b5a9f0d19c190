package com.ellebex.toro.account.presentation.ui.settings;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.util.HistoryToken;

import javax.annotation.Nonnull;

/**
 * The page of the account settings of a person, which the web app does not show yet.
 */
public final class SettingsHandler extends MissingPageHandler {

  public static final SettingsHandler INSTANCE = new SettingsHandler();

  private SettingsHandler() {
  }

  /** The token of the person's account settings. */
  @Nonnull
  public static String token(final PersonId personId) {
    return ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.SETTINGS, personId.getId());
  }
}
