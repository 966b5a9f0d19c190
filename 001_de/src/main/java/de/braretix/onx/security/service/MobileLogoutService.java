package de.braretix.onx.security.service;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import de.braretix.onx.common.shared.model.PersonId;

/**
 * Signs a person out of their mobile apps: their devices' push registrations are removed, so no
 * device of theirs gets the person's notifications any more.
 */
@Service
public class MobileLogoutService {

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public MobileLogoutService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  /**
   * Deletes every push registration of the person, on all their devices at once. A person without
   * any registration is no error: nothing is deleted.
   */
  public void logoutFromMobileDevices(@Nonnull final PersonId personId) {
    _jdbcTemplate.update("DELETE FROM push_target_app WHERE person_id = ?", personId.getId());
  }
}
