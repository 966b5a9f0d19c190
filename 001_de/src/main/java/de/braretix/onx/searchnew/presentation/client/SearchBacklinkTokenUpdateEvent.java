package de.braretix.onx.searchnew.presentation.client;

import de.braretix.onx.common.presentation.client.events.ClientEvent;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The history token that the search's back link leads to changed (the page the user searched
 * from); null when there is none.
 */
@ParametersAreNonnullByDefault
public final class SearchBacklinkTokenUpdateEvent implements ClientEvent {

  @Nullable
  private final String _backlinkToken;

  /**
   * null tells listeners there is no page to go back to.
   */
  public SearchBacklinkTokenUpdateEvent(@Nullable final String backlinkToken) {
    _backlinkToken = backlinkToken;
  }

  @CheckForNull
  public String getBacklinkToken() {
    return _backlinkToken;
  }
}
