package com.ellebex.toro.client.mediator;

import com.google.gwt.user.client.History;

import de.braretix.onx.common.shared.util.HistoryToken;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Follows the page's history token (the part after '#') and builds new ones.
 */
@ParametersAreNonnullByDefault
public class HistoryManager {

  static final String SEPARATOR = "/";

  private HistoryTokenState _currentState;

  /**
   * Reads the current token and every later one.
   */
  public void start() {
    History.addValueChangeHandler(event -> onHistoryChanged(event.getValue()));
    onHistoryChanged(History.getToken());
  }

  private void onHistoryChanged(final String token) {
    _currentState = new HistoryTokenState(token);
  }

  /**
   * The token of the given kind with the given parameters.
   */
  @Nonnull
  public String createHistoryItem(final HistoryToken token, final String... params) {
    final StringBuilder item = new StringBuilder(token.getTokenId());
    for (String param : params) {
      item.append(SEPARATOR).append(param);
    }
    return item.toString();
  }

  /** Shows the current token again. */
  public void refreshCurrentToken() {
    History.fireCurrentHistoryState();
  }

  @CheckForNull
  public HistoryTokenState getCurrentHistoryTokenState() {
    return _currentState;
  }
}
