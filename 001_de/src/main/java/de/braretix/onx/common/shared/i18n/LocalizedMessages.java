/*
 * Hands out the basic and search message interfaces. Each is created by GWT deferred binding on
 * the first call and cached in a field, so later calls return the same instance.
 */
package de.braretix.onx.common.shared.i18n;

import com.ellebex.toro.common.shared.i18n.SearchConstants;

import com.google.gwt.core.client.GWT;

import javax.annotation.Nonnull;

/**
 * The client's localized messages.
 */
public class LocalizedMessages {

  private BasicConstants _basicConstants;

  /** The common texts, created on first use. */
  @Nonnull
  public BasicConstants basicConstants() {
    if (_basicConstants == null) {
      _basicConstants = GWT.create(BasicConstants.class);
    }
    return _basicConstants;
  }

  /**
   * Created lazily, like the basic constants.
   */
  private SearchConstants _searchConstants;

  @Nonnull
  public SearchConstants searchConstants() {
    if (_searchConstants == null) {
      _searchConstants = GWT.create(SearchConstants.class);
    }
    return _searchConstants;
  }
}
