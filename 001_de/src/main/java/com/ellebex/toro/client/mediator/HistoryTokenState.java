package com.ellebex.toro.client.mediator;

import de.braretix.onx.common.shared.util.HistoryToken;

import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The history token the page shows: its kind and its parameters.
 */
@ParametersAreNonnullByDefault
public class HistoryTokenState {

  /**
   * The kind of a token (null for an unknown one) and its parameters, typed as its handler reads
   * them.
   */
  @ParametersAreNonnullByDefault
  public static class TokenIdAndParams {

    private final HistoryToken _tokenId;
    private final List<?> _params;

    TokenIdAndParams(@CheckForNull final HistoryToken tokenId, final List<?> params) {
      _tokenId = tokenId;
      // This wraps the given list without copying it. Changes the caller makes to that list later
      // would show through.
      _params = Collections.unmodifiableList(params);
    }

    @CheckForNull
    public HistoryToken getTokenId() {
      return _tokenId;
    }

    @Nonnull
    public List<?> getParams() {
      return _params;
    }
  }

  /**
   * The raw token as received, with any leading separator kept.
   */
  private final String _token;
  private final TokenIdAndParams _tokenIdAndParams;

  /**
   * Package-private, so that only the history manager builds states.
   */
  HistoryTokenState(final String token, @CheckForNull final HistoryToken tokenId, final List<?> params) {
    _token = token;
    _tokenIdAndParams = new TokenIdAndParams(tokenId, params);
  }

  @Nonnull
  public String getToken() {
    return _token;
  }

  @Nonnull
  public TokenIdAndParams getTokenIdAndParams() {
    return _tokenIdAndParams;
  }
}
