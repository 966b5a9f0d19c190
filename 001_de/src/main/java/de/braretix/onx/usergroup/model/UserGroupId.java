package de.braretix.onx.usergroup.model;

import java.io.Serializable;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of a user group, canonically "USER_GROUP,&lt;uuid&gt;" as the chat service writes it.
 */
@ParametersAreNonnullByDefault
public final class UserGroupId implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final String PREFIX = "USER_GROUP,";

  private String _id;

  /** For GWT serialization. */
  UserGroupId() {
  }

  public UserGroupId(final UUID id) {
    _id = id.toString();
  }

  /**
   * @throws IllegalArgumentException when the string is no user group id
   */
  @Nonnull
  public static UserGroupId parseOrThrow(final String value) {
    if (!value.startsWith(PREFIX)) {
      throw new IllegalArgumentException("Not a user group id: " + value);
    }
    return new UserGroupId(UUID.fromString(value.substring(PREFIX.length())));
  }

  @Nonnull
  public UUID getId() {
    return UUID.fromString(_id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof UserGroupId && ((UserGroupId) o)._id.equals(_id);
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }

  @Override
  public String toString() {
    return PREFIX + _id;
  }
}
