package de.braretix.onx.drive.shared.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.container.shared.model.ItemId;
import de.braretix.onx.container.shared.model.ItemIdVisitor;

/**
 * The id of a drive share, canonically "DRIVE_SHARE,&lt;id&gt;" as an item id.
 */
@ParametersAreNonnullByDefault
public final class DriveShareId extends ItemId {

  private static final long serialVersionUID = 1L;

  /** The kind of the item id. */
  public static final String KIND = "DRIVE_SHARE";

  private String _id;

  /** For GWT serialization. */
  DriveShareId() {
  }

  public DriveShareId(final String id) {
    // The id must not be null, because equals and hashCode call methods on it.
    _id = id;
  }

  /**
   * @return the drive's own id of the share, as in /drive/share/&lt;id&gt;
   */
  @Nonnull
  public String asString() {
    return _id;
  }

  @Override
  public <R> R accept(final ItemIdVisitor<R> visitor) {
    return visitor.visit(this);
  }

  @Nonnull
  @Override
  public String toCanonicalString() {
    // For example, the id "abc" gives "DRIVE_SHARE,abc".
    return KIND + "," + _id;
  }

  @Override
  public boolean equals(final Object o) {
    // Compares the share id alone, since KIND is the same for every instance.
    return o instanceof DriveShareId && ((DriveShareId) o)._id.equals(_id);
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }
}
