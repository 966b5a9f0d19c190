package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.Type;

/**
 * The kinds of things a search or suggestion looks for.
 */
public enum StaticFilterType implements Type {
  PROFILES;

  @Override
  public String getName() {
    // The constant's name, for example "PROFILES", so renaming the constant changes it.
    return name();
  }
}
