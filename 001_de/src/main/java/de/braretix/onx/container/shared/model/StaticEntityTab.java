package de.braretix.onx.container.shared.model;

/**
 * The tabs every entity overview has; the name is the tab's part of the entity's history token.
 */
public enum StaticEntityTab {
  /**
   * Renaming a constant changes the history tokens, so old links no longer match.
   */
  DOCUMENTS,
  HIERARCHY
}
