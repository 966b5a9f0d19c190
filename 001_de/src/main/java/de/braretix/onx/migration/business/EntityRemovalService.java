package de.braretix.onx.migration.business;

/**
 * Removes the entities that the other system no longer has. No implementation ships with this web app
 * (its entity model is not part of this repository), so ImportControllerImpl answers that none is configured.
 */
public interface EntityRemovalService {

  /**
   * Failures arrive as the unchecked ImportException.
   */
  void removeEntities() throws ImportException;
}
