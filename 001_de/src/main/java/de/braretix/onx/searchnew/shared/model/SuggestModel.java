package de.braretix.onx.searchnew.shared.model;

import java.io.Serializable;

/**
 * One suggestion of a search, of the kind T, with the id I of what it suggests.
 */
public abstract class SuggestModel<I extends Serializable, T extends SuggestModel<I, T>> implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Each subclass fixes the id type; WikiSuggest uses a String.
   */
  public abstract I getId();
}
