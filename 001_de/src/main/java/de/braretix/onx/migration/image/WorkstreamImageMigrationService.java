package de.braretix.onx.migration.image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Moves the images of workstream posts into the drive. This web app keeps no workstream posts
 * (the news app, outside this repository, holds them), so there is nothing to move.
 */
@Service
public class WorkstreamImageMigrationService {

  private static final Logger LOG = LoggerFactory.getLogger(WorkstreamImageMigrationService.class);

  /**
   * This only logs. No drive or database is touched, so calling it again changes nothing.
   */
  @Deprecated
  public void migrate() {
    LOG.info("Workstream image migration: this web app holds no workstream images, nothing moved into the drive");
  }
}
