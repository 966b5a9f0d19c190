package de.braretix.onx.searchnew.shared.model;

/**
 * The kinds of things a search or suggestion looks for.
 */
public enum StaticFilterType {
  PROFILES
}
