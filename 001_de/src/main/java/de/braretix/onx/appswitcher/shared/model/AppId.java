package de.braretix.onx.appswitcher.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of an app of the app switcher, such as "tasks".
 */
@ParametersAreNonnullByDefault
public final class AppId implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _id;

  /** For GWT serialization. */
  AppId() {
  }

  public AppId(final String id) {
    _id = id;
  }

  @Nonnull
  public String getId() {
    return _id;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof AppId && ((AppId) o)._id.equals(_id);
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
