package de.braretix.onx.migration.presentation.shared.model;

import com.ellebex.toro.common.shared.model.ServiceException;

/**
 * An import could not be done; the message says why.
 */
public class ImportFailedException extends ServiceException {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  ImportFailedException() {
  }

  /**
   * The message is all the client gets about the failure, since no cause is kept.
   */
  public ImportFailedException(final String message) {
    super(message);
  }
}
