package de.braretix.onx.common.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A kind of thing the web app knows, such as a kind of search result; the search reindexes by it.
 */
public interface Type extends Serializable {

  /**
   * Must not be null, since the search reindexes by this name.
   */
  @Nonnull
  String getName();
}
