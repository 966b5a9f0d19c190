package de.braretix.onx.container.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * The id of an item of any app, as a string of its kind and id.
 */
public interface GlobalId extends Serializable {

  /**
   * EntityId answers its canonical string here, so for entities both string forms are the same.
   */
  @Nonnull
  String asString();
}
