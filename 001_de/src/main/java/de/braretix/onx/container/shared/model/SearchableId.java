package de.braretix.onx.container.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * The id of an item that the search finds.
 */
public interface SearchableId extends Serializable {

  /** @return the id's own form, as its app writes it */
  @Nonnull
  String asString();
}
