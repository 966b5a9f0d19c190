package de.braretix.onx.usergroup.model;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.UuidId;

/**
 * The id of a user group, canonically "USER_GROUP,&lt;uuid&gt;" as the chat service writes it.
 */
@ParametersAreNonnullByDefault
public final class UserGroupId extends UuidId {

  private static final long serialVersionUID = 1L;

  private static final String PREFIX = "USER_GROUP,";

  /** For GWT serialization. */
  UserGroupId() {
  }

  public UserGroupId(final UUID id) {
    super(id);
  }

  /**
   * @throws IllegalArgumentException when the string is no user group id
   */
  @Nonnull
  public static UserGroupId parseOrThrow(final String value) {
    // The prefix check is case-sensitive and includes the comma. A bad UUID after the prefix also
    // throws IllegalArgumentException, from UUID.fromString.
    if (!value.startsWith(PREFIX)) {
      throw new IllegalArgumentException("Not a user group id: " + value);
    }
    return new UserGroupId(UUID.fromString(value.substring(PREFIX.length())));
  }

  @Override
  public String toString() {
    // Gives the canonical form that parseOrThrow reads back.
    return PREFIX + asString();
  }
}
