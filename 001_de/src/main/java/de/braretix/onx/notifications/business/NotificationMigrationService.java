package de.braretix.onx.notifications.business;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Moves the web app's old notifications to the notification service. This web app keeps no
 * notifications of its own (they go to the notification service as they happen), so there is
 * nothing to move.
 */
@Service
public class NotificationMigrationService {

  private static final Logger LOG = LoggerFactory.getLogger(NotificationMigrationService.class);

  /**
   * This only logs and changes nothing, so repeated calls are harmless.
   */
  @Deprecated
  public void startMigrate() {
    LOG.info("Notification migration: this web app holds no notifications of its own, nothing moved");
  }
}
