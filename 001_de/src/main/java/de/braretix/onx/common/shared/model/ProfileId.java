/*
 * Wraps a numeric profile id and writes it as the prefix "PROFILE," followed by the number.
 * parseNonnull reads that form back, and asPersonId converts it to the person id with the same
 * number.
 */
package de.braretix.onx.common.shared.model;

import de.braretix.onx.container.shared.model.GlobalId;
import de.braretix.onx.container.shared.model.SearchableId;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of a person's profile, canonically "PROFILE,&lt;id&gt;" as the chat service writes it.
 */
@ParametersAreNonnullByDefault
public final class ProfileId implements GlobalId, SearchableId {

  private static final long serialVersionUID = 1L;

  private static final String PREFIX = "PROFILE,";

  private long _id;

  /** For GWT serialization. */
  ProfileId() {
  }

  public ProfileId(final long id) {
    _id = id;
  }

  /**
   * @throws IllegalArgumentException when the string is no profile id
   */
  @Nonnull
  public static ProfileId parseNonnull(final String value) {
    // The prefix is case-sensitive and must begin the string, so "profile,5" is rejected.
    if (!value.startsWith(PREFIX)) {
      throw new IllegalArgumentException("Not a profile id: " + value);
    }
    try {
      // Parses the rest after the prefix, so "PROFILE,42" gives 42. "PROFILE," and "PROFILE,4x"
      // fail parseLong and are rethrown as IllegalArgumentException with the cause attached.
      return new ProfileId(Long.parseLong(value.substring(PREFIX.length())));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Not a profile id: " + value, e);
    }
  }

  public long getId() {
    return _id;
  }

  @Override
  @Nonnull
  public String asString() {
    return PREFIX + _id;
  }

  @Nonnull
  public PersonId asPersonId() {
    return new PersonId(_id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof ProfileId && ((ProfileId) o)._id == _id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(_id);
  }

  @Override
  public String toString() {
    return asString();
  }
}
