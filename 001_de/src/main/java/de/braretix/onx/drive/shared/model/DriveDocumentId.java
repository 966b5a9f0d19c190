package de.braretix.onx.drive.shared.model;

import de.braretix.onx.common.shared.model.StringId;
import de.braretix.onx.container.shared.model.SearchableId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of a drive document (a file or a folder), as the drive writes it in its URLs.
 */
@ParametersAreNonnullByDefault
public final class DriveDocumentId extends StringId implements SearchableId {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  DriveDocumentId() {
  }

  /**
   * Expects the id in the form the drive writes in its URLs.
   */
  public DriveDocumentId(final String id) {
    super(id);
  }
}
