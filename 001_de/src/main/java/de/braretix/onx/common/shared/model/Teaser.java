package de.braretix.onx.common.shared.model;

import com.google.common.base.Function;

import javax.annotation.CheckForNull;

/**
 * Something a teaser shows by its name, such as an entity.
 */
public interface Teaser {

  /** The name of a teaser; null for a teaser without a name. */
  Function<Teaser, String> GET_NAME = Teaser::getName;

  /**
   * May return null, so GET_NAME may yield null too.
   */
  @CheckForNull
  String getName();
}
