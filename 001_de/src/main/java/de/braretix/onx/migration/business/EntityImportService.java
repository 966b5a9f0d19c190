package de.braretix.onx.migration.business;

import de.braretix.onx.migration.business.model.ImportStatistics;

/**
 * Imports the entities of another system. No implementation ships with this web app
 * (its entity model is not part of this repository), so ImportControllerImpl answers that none is configured.
 */
public interface EntityImportService {

  /**
   * Returns the counts of what was imported; failures arrive as the unchecked ImportException.
   */
  ImportStatistics importEntities() throws ImportException;
}
