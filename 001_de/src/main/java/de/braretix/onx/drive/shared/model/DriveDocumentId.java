package de.braretix.onx.drive.shared.model;

import de.braretix.onx.container.shared.model.SearchableId;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of a drive document (a file or a folder), as the drive writes it in its URLs.
 */
@ParametersAreNonnullByDefault
public final class DriveDocumentId implements SearchableId {

  private static final long serialVersionUID = 1L;

  private String _id;

  /** For GWT serialization. */
  DriveDocumentId() {
  }

  public DriveDocumentId(final String id) {
    _id = id;
  }

  @Nonnull
  public String getId() {
    return _id;
  }

  @Override
  public String asString() {
    return getId();
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof DriveDocumentId && ((DriveDocumentId) o)._id.equals(_id);
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }

  @Override
  public String toString() {
    return _id;
  }
}
