package com.ellebex.toro.account.presentation.ui.settings;

import com.ellebex.toro.client.mediator.HistoryItemHandler;
import com.ellebex.toro.client.mediator.HistoryTokenState;
import com.ellebex.toro.client.mediator.PageTitleCallback;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.person.presentation.client.AccountSettingsPresenter;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsViewImpl;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The page of the account settings of the token's person ({@code settings/<personId>}); the server
 * refuses the settings of a person whose account settings the user may not modify.
 */
@ParametersAreNonnullByDefault
public final class SettingsHandler extends HistoryItemHandler {

  public static final SettingsHandler INSTANCE = new SettingsHandler();

  private SettingsHandler() {
  }

  @Override
  public void createWidget(final ClientFactory clientFactory, final HistoryTokenState state,
      final WidgetCreatedCallback callback, final PageTitleCallback titleCallback) {
    // The cast holds because getParamTypes is "L": the history manager parses the first part as a
    // Long and rejects a token without one. For example, "settings/abc" and a bare "settings" show
    // the 404 page.
    final PersonId personId = new PersonId((Long) state.getTokenIdAndParams().getParams().get(0));
    callback.onWidgetCreated(
        new AccountSettingsPresenter(personId, new AccountSettingsViewImpl(), clientFactory, titleCallback).getView());
  }

  /** One Long parameter: the person's id. */
  @Override
  public String getParamTypes() {
    // Must stay in step with the cast in createWidget.
    return "L";
  }

  /** The token of the person's account settings. */
  @Nonnull
  public static String token(final PersonId personId) {
    // For person 42, this is the settings token id followed by "/42".
    return ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.SETTINGS, personId.getId());
  }
}
