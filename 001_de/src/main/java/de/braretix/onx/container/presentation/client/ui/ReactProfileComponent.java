package de.braretix.onx.container.presentation.client.ui;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.util.HistoryToken;

import javax.annotation.Nonnull;

/**
 * The people app's profile page (outside this repository), shown at the profile token.
 */
public final class ReactProfileComponent {

  private ReactProfileComponent() {
  }

  /** @return the history token of the person's profile */
  @Nonnull
  public static String token(final ProfileId id) {
    return ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.PROFILE, String.valueOf(id.getId()));
  }
}
