package de.braretix.onx.migration.business;

/**
 * Imports who is a member of which entity from another system. No implementation ships with this web app
 * (its entity model is not part of this repository), so ImportControllerImpl answers that none is configured.
 */
public interface MembershipImportService {

  /**
   * Failures arrive as the unchecked ImportException, like the other import services.
   */
  void importMemberships() throws ImportException;
}
