package com.ellebex.toro.client.event;

import com.ellebex.toro.client.mediator.HistoryTokenState;

import de.braretix.onx.common.presentation.client.events.ClientEvent;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The page's history token changed; the history manager fires it once the new token's state is
 * its current one.
 */
@ParametersAreNonnullByDefault
public final class HistoryChangedEvent implements ClientEvent {

  /**
   * For an unknown or unreadable token, the kind is null and the params are the raw parts after
   * the first.
   */
  private final HistoryTokenState _historyTokenState;

  public HistoryChangedEvent(final HistoryTokenState historyTokenState) {
    _historyTokenState = historyTokenState;
  }

  @Nonnull
  public HistoryTokenState getHistoryTokenState() {
    return _historyTokenState;
  }
}
