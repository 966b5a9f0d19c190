package de.braretix.onx.process.business;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.common.shared.model.action.StaticAction;

/**
 * Administration of the entities' processes. The web app's entity model is not part of this
 * repository yet, so there are no entities whose status to adjust.
 */
@Service
@ParametersAreNonnullByDefault
public class ProcessAdministrationService {

  private static final Logger LOG = LoggerFactory.getLogger(ProcessAdministrationService.class);

  /** Sets each entity's status to what its dates say; for system administrators. */
  public void adjustEntityStatus(final AuthorizationContext authorizationContext) {
    // Stays first, so that any adjustment added below runs only after this check.
    authorizationContext.check(StaticAction.ADMIN_SYSTEM_ADMINISTRATION);
    LOG.info("Adjust entity status: no entities in this web app, none adjusted");
  }
}
